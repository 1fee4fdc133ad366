package com.belvinex.musical.lytik.tokvideo.downloaderapp.tiktokutils;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.os.Environment;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;

@RunWith(RobolectricTestRunner.class)
public class TiktokConfigTest {
    private final Context context = RuntimeEnvironment.getApplication();

    @Test
    public void idsAreMadeOnceAndKept() {
        TiktokConfig config = new TiktokConfig(context);
        String iid = config.iid(), device = config.deviceId(), openudid = config.openudid(), uuid = config.uuid();
        assertTrue(iid.matches("[1-9][0-9]+") && device.matches("[1-9][0-9]+"));
        TiktokConfig again = new TiktokConfig(context);
        assertEquals(iid, again.iid());
        assertEquals(device, again.deviceId());
        assertEquals(openudid, again.openudid());
        assertEquals(uuid, again.uuid());
    }

    @Test
    public void unsetValuesAndTheRemoteConfig() throws Exception {
        TiktokConfig config = new TiktokConfig(context);
        assertFalse(config.features());
        assertEquals(-1, config.animation());
        assertEquals(0, config.getTos());
        assertNull(config.cookies());
        config.config(new JSONObject("{\"admob\":\"x\",\"features\":true,\"aid\":1180,\"ss_version_code\":\"130\"}"));
        assertTrue(config.features());
        assertEquals("1180", config.aid());
        assertEquals("130", config.ssVersionCode());
        assertEquals("", config.ssVersionName());
    }

    @Test
    public void savePathDefaultsToTheAppFolderInDownloads() {
        TiktokConfig config = new TiktokConfig(context);
        File folder = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS), "Video Downloader");
        assertEquals(folder.getAbsolutePath(), config.savePath());
        assertTrue(folder.isDirectory());
        assertFalse(config.treeUri());
        config.setPath("content://tree/primary%3AMovies", true);
        assertEquals("content://tree/primary%3AMovies", config.savePath());
        assertTrue(config.treeUri());
        config.resetPath();
        assertEquals(folder.getAbsolutePath(), config.savePath());
        assertFalse(config.treeUri());
    }
}
