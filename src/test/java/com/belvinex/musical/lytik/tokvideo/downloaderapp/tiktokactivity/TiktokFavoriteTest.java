/*
 * Fills TiktokFavoriteDB directly, then opens the favourites screen. It checks that rows are
 * listed newest first and that tapping a row fetches the video from the local server before
 * opening the viewer. It also checks that a row's delete button removes it from the screen and the
 * database.
 */
package com.belvinex.musical.lytik.tokvideo.downloaderapp.tiktokactivity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.support.v7.widget.RecyclerView;
import android.view.View;

import com.belvinex.musical.lytik.tokvideo.downloaderapp.R;
import com.belvinex.musical.lytik.tokvideo.downloaderapp.RoboSupport;
import com.belvinex.musical.lytik.tokvideo.downloaderapp.tiktokdb.TiktokFavoriteDB;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class TiktokFavoriteTest {

    @Before
    public void server() {
        RoboSupport.startServer();
    }

    @Test
    public void listsFavouritesOpensTheFetchedVideoAndDeletes() throws Exception {
        TiktokFavoriteDB db = new TiktokFavoriteDB(RuntimeEnvironment.getApplication());
        db.add("7245810392751000101", "Friday night moves #dance #summer", "", "http://127.0.0.1:18080/media/cover1.png");
        db.add("7245810392751000102", "Five minute garlic noodles #foodtok #recipe", "", "");
        // An id the server does not know, used to check that a failed fetch opens nothing.
        db.add("999", "Gone from the service", "", "");
        TiktokFavorite activity = Robolectric.buildActivity(TiktokFavorite.class).setup().get();
        RecyclerView list = activity.findViewById(R.id.recyclerView);
        // Rows come out in reverse order of adding.
        assertEquals("Gone from the service\nFive minute garlic noodles #foodtok #recipe\nFriday night moves #dance #summer\n",
                RoboSupport.texts(list));

        View loading = activity.findViewById(R.id.loading);
        TiktokUserListTest.row(list, "Gone from the service").findViewById(R.id.root).performClick();
        // The loading view going away marks the fetch as finished, so only then can the empty
        // start queue be trusted.
        RoboSupport.await(() -> loading.getVisibility() != View.VISIBLE);
        assertNull(shadowOf(activity).getNextStartedActivity());

        TiktokUserListTest.row(list, "Friday night moves #dance #summer").findViewById(R.id.root).performClick();
        RoboSupport.await(() -> shadowOf(activity).peekNextStartedActivity() != null);
        Intent started = shadowOf(activity).getNextStartedActivity();
        assertEquals(TiktokViewVideo.class.getName(), started.getComponent().getClassName());
        JSONObject json = new JSONObject(started.getStringExtra("json"));
        assertEquals("7245810392751000101", json.getString("aweme_id"));
        // The nickname was never stored in the database, so finding it shows the viewer's JSON
        // came from the server's answer.
        assertEquals("Mai Nguyen", json.getJSONObject("author").getString("nickname"));

        TiktokUserListTest.row(list, "Five minute garlic noodles #foodtok #recipe").findViewById(R.id.delete).performClick();
        // Waits for the list text to lose the deleted caption; the two other rows keep their
        // order.
        RoboSupport.await(() -> RoboSupport.texts(list).equals("Gone from the service\nFriday night moves #dance #summer\n"));
        assertFalse(db.exists("7245810392751000102"));
        assertEquals(2, db.count());
    }
}
