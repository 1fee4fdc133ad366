/*
 * Checks three stores directly against the application context: download rows, search suggestions
 * and viewing history. Rows are read back as string maps or a cursor, and the tests pin down the
 * order and duplicate rules each store keeps.
 */
package com.belvinex.musical.lytik.tokvideo.downloaderapp.tiktokdb;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.SearchManager;
import android.content.Context;
import android.database.Cursor;

import com.belvinex.musical.lytik.tokvideo.downloaderapp.tiktokservices.TiktokDLServices;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.HashMap;

@RunWith(RobolectricTestRunner.class)
public class StoresTest {
    private final Context context = RuntimeEnvironment.getApplication();

    @Test
    public void downloadRowsReadEmptyNotNullAndAFinishedRowIsPreferred() {
        TiktokDlDB db = new TiktokDlDB(context);
        // dlid returns null for a video that has no download yet.
        assertNull(db.dlid("7"));
        // Captions containing an apostrophe must be stored as given. Unset state and msg read back
        // as empty strings, and the boolean and size fields read back as text.
        db.add("a", "7", "http://x/1.mp4", "it's", "", "", "1.mp4", "/sdcard/Download", false, 0L);
        db.add("b", "7", "http://x/2.mp4", "cap", "", "", "2.mp4", "content://tree", true, 2048L);
        db.add("c", "7", "http://x/3.mp4", "cap", "", "", "3.mp4", "/sdcard/Download", false, 0L);
        HashMap<String, String> row = db.data("b");
        assertEquals("", row.get("state"));
        assertEquals("", row.get("msg"));
        assertEquals("1", row.get("isUri"));
        assertEquals("2048", row.get("size"));
        assertEquals("0", db.data("a").get("isUri"));
        assertEquals("it's", db.data("a").get("caption"));
        assertTrue(db.data("zz").isEmpty());

        // Among the rows of one video, dlid returns the last one added unless a row has finished,
        // in which case that row wins. Deleting the finished row falls back to the last added
        // again.
        assertEquals("c", db.dlid("7"));
        db.updateState("a", TiktokDLServices.DOWNLOAD_FINISH);
        assertEquals("a", db.dlid("7"));
        db.updateState("c", TiktokDLServices.DOWNLOAD_FAILED, "no space");
        assertEquals("no space", db.data("c").get("msg"));
        db.delete("a");
        assertEquals("c", db.dlid("7"));
        assertEquals(2, db.count());
    }

    @Test
    public void aRepeatedSearchMovesToTheTop() {
        TiktokSearchDB db = new TiktokSearchDB(context);
        // A repeated query moves to the top instead of being added twice, so four adds give three
        // rows, newest first, each carrying the "history" icon value.
        db.add("dance");
        db.add("it's lofi");
        db.add("pets");
        db.add("it's lofi");
        Cursor cursor = db.matrixCursor();
        assertEquals(3, cursor.getCount());
        StringBuilder texts = new StringBuilder();
        while (cursor.moveToNext()) {
            texts.append(cursor.getString(cursor.getColumnIndex(SearchManager.SUGGEST_COLUMN_TEXT_1))).append('|');
            assertEquals("history", cursor.getString(cursor.getColumnIndex(SearchManager.SUGGEST_COLUMN_ICON_1)));
        }
        assertEquals("it's lofi|pets|dance|", texts.toString());
    }

    @Test
    public void historyAddsARowForEveryOpenNewestFirst() {
        TiktokHistoryDB db = new TiktokHistoryDB(context);
        // History keeps a row for every open, duplicates included, and lists the newest first.
        db.add("1", "first", "", "");
        db.add("2", "second", "", "");
        db.add("1", "first", "", "");
        assertEquals(3, db.count());
        assertEquals("1", db.list().get(0).get("aweme_id"));
        assertEquals("second", db.list().get(1).get("caption"));
        db.clear();
        assertEquals(0, db.list().size());
    }
}
