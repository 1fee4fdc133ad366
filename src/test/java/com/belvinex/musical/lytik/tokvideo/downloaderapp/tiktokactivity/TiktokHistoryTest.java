/*
 * Fills TiktokHistoryDB directly, then checks three things on the history screen. Entries are
 * listed newest first, and tapping a row opens the viewer with the video fetched from the local
 * server. The clear button empties both the list and the database.
 */
package com.belvinex.musical.lytik.tokvideo.downloaderapp.tiktokactivity;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.support.v7.widget.RecyclerView;

import com.belvinex.musical.lytik.tokvideo.downloaderapp.R;
import com.belvinex.musical.lytik.tokvideo.downloaderapp.RoboSupport;
import com.belvinex.musical.lytik.tokvideo.downloaderapp.tiktokdb.TiktokHistoryDB;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class TiktokHistoryTest {

    @Before
    public void server() {
        RoboSupport.startServer();
    }

    @Test
    public void listsHistoryOpensTheFetchedVideoAndClears() throws Exception {
        TiktokHistoryDB db = new TiktokHistoryDB(RuntimeEnvironment.getApplication());
        db.add("7245810392751000112", "Cat vs cucumber, the rematch #pets", "", "");
        db.add("7245810392751000103", "Rainy day loop #lofi", "", "http://127.0.0.1:18080/media/cover3.png");
        TiktokHistory activity = Robolectric.buildActivity(TiktokHistory.class).setup().get();
        RecyclerView list = activity.findViewById(R.id.recyclerView);
        // The entry added second is listed first.
        assertEquals("Rainy day loop #lofi\nCat vs cucumber, the rematch #pets\n", RoboSupport.texts(list));

        TiktokUserListTest.row(list, "Cat vs cucumber, the rematch #pets").findViewById(R.id.root).performClick();
        RoboSupport.await(() -> shadowOf(activity).peekNextStartedActivity() != null);
        Intent started = shadowOf(activity).getNextStartedActivity();
        assertEquals(TiktokViewVideo.class.getName(), started.getComponent().getClassName());
        // The viewer's JSON must carry the tapped row's id.
        assertEquals("7245810392751000112", new JSONObject(started.getStringExtra("json")).getString("aweme_id"));

        activity.findViewById(R.id.clear).performClick();
        // Clear removes every row, so the list ends with no children and the table is empty.
        RoboSupport.await(() -> list.getChildCount() == 0);
        assertEquals(0, db.count());
    }
}
