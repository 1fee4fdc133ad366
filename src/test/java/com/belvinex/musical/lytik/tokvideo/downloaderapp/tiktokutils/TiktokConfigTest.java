/*
 * Checks, with Robolectric's application context, that the config makes its install and device ids
 * once and gives the same ones to a later instance. It also checks that the default save folder is
 * an app folder in the public Downloads directory, made on construction.
 */
package com.belvinex.musical.lytik.tokvideo.downloaderapp.tiktokutils;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.os.Environment;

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
        // Both ids must be digit strings of at least two digits with no leading zero.
        assertTrue(iid.matches("[1-9][0-9]+") && device.matches("[1-9][0-9]+"));
        TiktokConfig again = new TiktokConfig(context);
        assertEquals(iid, again.iid());
        assertEquals(device, again.deviceId());
        assertEquals(openudid, again.openudid());
        assertEquals(uuid, again.uuid());
    }

    @Test
    public void savePathDefaultsToTheAppFolderInDownloads() {
        TiktokConfig config = new TiktokConfig(context);
        File folder = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS), "Video Downloader");
        assertEquals(folder.getAbsolutePath(), config.savePath());
        // Constructing the config alone must have made the folder, and treeUri is false for this
        // default.
        assertTrue(folder.isDirectory());
        assertFalse(config.treeUri());
    }
}
