package com.belvinex.musical.lytik.tokvideo.downloaderapp.tiktokutils;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.Context;

import com.belvinex.musical.lytik.tokvideo.downloaderapp.tiktokdb.TiktokDlDB;
import com.belvinex.musical.lytik.tokvideo.downloaderapp.tiktokservices.TiktokDLServices;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.nio.file.Files;

@RunWith(RobolectricTestRunner.class)
public class TiktokDlUtilsTest {
    private final Context context = RuntimeEnvironment.getApplication();
    private final TiktokDlDB db = new TiktokDlDB(context);
    private final TiktokDlUtils utils = new TiktokDlUtils(context);
    private final File folder = new File(context.getCacheDir(), "dl");

    private void row(String dlid, String state) {
        db.add(dlid, "1", "http://127.0.0.1:18080/media/clip1.mp4", "c", "", "", dlid + ".mp4", folder.getPath(), false, 3036L);
        db.updateState(dlid, state);
    }

    @Test
    public void validatorClearsTheWayForTheFile() throws Exception {
        assertFalse(utils.validator("none"));
        assertEquals("Download not found: none", ShadowToast.getTextOfLatestToast());
        assertTrue(folder.mkdirs());
        row("a", "");
        File old = new File(folder, "a.mp4");
        Files.write(old.toPath(), new byte[]{1});
        assertTrue(utils.validator("a"));
        assertFalse(old.exists());
        assertTrue(utils.validator("a"));
        row("b", "");
        assertTrue(new File(folder, "b.mp4/kept").mkdirs());
        assertFalse(utils.validator("b"));
        assertEquals("b.mp4 already exists in " + folder.getPath() + " and could not be deleted", ShadowToast.getTextOfLatestToast());
        assertTrue(db.exists("b"));
    }

    @Test
    public void existsDropsDeadRowsAndPathNeedsAFinishedOne() {
        row("finished", TiktokDLServices.DOWNLOAD_FINISH);
        row("running", TiktokDLServices.DOWNLOAD_RUNNING);
        row("failed", TiktokDLServices.DOWNLOAD_FAILED);
        row("stopped", TiktokDLServices.DOWNLOAD_STOP);
        row("blank", "");
        assertTrue(utils.exists("finished"));
        assertTrue(utils.exists("running"));
        for (String dead : new String[]{"failed", "stopped", "blank", "none"}) {
            assertFalse(utils.exists(dead));
            assertFalse(db.exists(dead));
        }
        assertEquals("file://" + folder.getPath() + "/finished.mp4", utils.path("finished"));
        assertNull(utils.path("running"));
        assertNull(utils.path("none"));
    }
}
