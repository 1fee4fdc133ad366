/*
 * Drives the download helpers against a real database and a dl folder in the cache directory,
 * reading toasts back through Robolectric. The checks cover clearing a file name before a
 * download, dropping rows in failed, stopped or blank states, building file URIs, sizing files
 * without leaking descriptors, and resolving document URIs.
 */
package com.belvinex.musical.lytik.tokvideo.downloaderapp.tiktokutils;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.content.pm.ProviderInfo;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.support.v4.provider.DocumentFile;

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

    /**
     * Adds a row whose file is dlid.mp4 in folder, then sets its state to one of the service's
     * constants or to blank.
     */
    private void row(String dlid, String state) {
        db.add(dlid, "1", "http://127.0.0.1:18080/media/clip1.mp4", "c", "", "", dlid + ".mp4", folder.getPath(), false, 3036L);
        db.updateState(dlid, state);
    }

    @Test
    public void validatorClearsTheWayForTheFile() throws Exception {
        // An unknown id fails, and a toast says so.
        assertFalse(utils.validator("none"));
        assertEquals("Download not found: none", ShadowToast.getTextOfLatestToast());
        // mkdirs returns true only if the folder was absent, so this also checks that the test
        // starts without it.
        assertTrue(folder.mkdirs());
        row("a", "");
        File old = new File(folder, "a.mp4");
        Files.write(old.toPath(), new byte[]{1});
        // A leftover file with the row's name is deleted and the check passes; a second call with
        // no file there passes too.
        assertTrue(utils.validator("a"));
        assertFalse(old.exists());
        assertTrue(utils.validator("a"));
        row("b", "");
        // A non-empty directory under the name cannot be deleted, so validation fails, the toast
        // names both file and folder, and the row is kept.
        assertTrue(new File(folder, "b.mp4/kept").mkdirs());
        assertFalse(utils.validator("b"));
        assertEquals("b.mp4 already exists in " + folder.getPath() + " and could not be deleted", ShadowToast.getTextOfLatestToast());
        assertTrue(db.exists("b"));
    }

    @Test
    public void existsDropsDeadRowsAndPathNeedsAFinishedOne() throws Exception {
        row("finished", TiktokDLServices.DOWNLOAD_FINISH);
        row("running", TiktokDLServices.DOWNLOAD_RUNNING);
        row("failed", TiktokDLServices.DOWNLOAD_FAILED);
        row("stopped", TiktokDLServices.DOWNLOAD_STOP);
        row("blank", "");
        // Finished and running rows count as existing. Failed, stopped and blank ones, like an
        // unknown id, do not, and afterwards their rows are gone from the database.
        assertTrue(utils.exists("finished"));
        assertTrue(utils.exists("running"));
        for (String dead : new String[]{"failed", "stopped", "blank", "none"}) {
            assertFalse(utils.exists(dead));
            assertFalse(db.exists(dead));
        }
        // A finished row gets no path until its file is on disk; then the path is a file URI of
        // folder and name.
        assertNull(utils.path("finished"));
        assertTrue(folder.mkdirs());
        Files.write(new File(folder, "finished.mp4").toPath(), new byte[]{1});
        assertEquals("file://" + folder.getPath() + "/finished.mp4", utils.path("finished"));
        assertNull(utils.path("running"));
        assertNull(utils.path("none"));
    }

    @Test
    public void sizeOfAMissingFileIsZeroAndNoDescriptorStaysOpen() throws Exception {
        TiktokFileUtils files = new TiktokFileUtils(context);
        assertTrue(folder.mkdirs());
        Files.write(new File(folder, "a.mp4").toPath(), new byte[3036]);
        DocumentFile documentFile = files.getDocumentFile(folder.getPath());
        assertEquals(0L, (long) files.size(folder.getPath(), "none.mp4"));
        assertEquals(0L, (long) files.size(documentFile, "none.mp4"));
        // Counts this process's open descriptors in /proc/self/fd. 200 size calls must add fewer
        // than 50, so each call has to close what it opens, with some slack for descriptors opened
        // elsewhere.
        int open = new File("/proc/self/fd").list().length;
        for (int i = 0; i < 100; i++) {
            assertEquals(3036L, (long) files.size(folder.getPath(), "a.mp4"));
            assertEquals(3036L, (long) files.size(documentFile, "a.mp4"));
        }
        assertTrue(new File("/proc/self/fd").list().length < open + 50);
    }

    @Test
    public void documentsThatNameNoMediaFileHaveNoPath() {
        // Registers both authorities as handlers of the documents provider action, so the package
        // manager reports them as document providers.
        for (String authority : new String[]{"com.android.providers.downloads.documents", "com.android.providers.media.documents"}) {
            ResolveInfo provider = new ResolveInfo();
            provider.providerInfo = new ProviderInfo();
            provider.providerInfo.authority = authority;
            shadowOf(context.getPackageManager()).addResolveInfoForIntent(new Intent("android.content.action.DOCUMENTS_PROVIDER"), provider);
        }
        TiktokFileUtils files = new TiktokFileUtils(context);
        // %3A is an encoded colon, so the ids are msf:21 and document:42; neither names a media
        // file, so each gives null.
        assertNull(files.realPath(Uri.parse("content://com.android.providers.downloads.documents/document/msf%3A21")));
        assertNull(files.realPath(Uri.parse("content://com.android.providers.media.documents/document/document%3A42")));
    }
}
