/*
 * Stores three users in the saved-user database, then opens the saved-user list and checks its
 * rows. It also checks that a card click opens the user screen with that user's id, and that each
 * delete button removes the row from both the list and the database. row locates a shown row by
 * its title text.
 */
package com.belvinex.musical.lytik.tokvideo.downloaderapp.tiktokactivity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.TextView;

import com.belvinex.musical.lytik.tokvideo.downloaderapp.R;
import com.belvinex.musical.lytik.tokvideo.downloaderapp.RoboSupport;
import com.belvinex.musical.lytik.tokvideo.downloaderapp.tiktokdb.TiktokUserDB;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class TiktokUserListTest {

    /** The shown row whose title is the given text. */
    static View row(RecyclerView list, String title) {
        // Only laid-out children are searched, so a row off screen counts as missing; the error
        // lists every shown text.
        for (int i = 0; i < list.getChildCount(); i++) {
            View row = list.getChildAt(i);
            if (((TextView) row.findViewById(R.id.title)).getText().toString().equals(title)) return row;
        }
        throw new AssertionError("no row " + title + " in\n" + RoboSupport.texts(list));
    }

    @Test
    public void listsSavedUsersOpensOneAndDeletesRows() {
        TiktokUserDB db = new TiktokUserDB(RuntimeEnvironment.getApplication());
        // Each user gets an id, a name, an avatar URL on port 18080, a number shown as the row's
        // second line, and a country that may be empty.
        db.add("6804120937718252545", "Mai Nguyen", "http://127.0.0.1:18080/media/avatar1.png", "382910457", "Vietnam");
        db.add("6791358024680135791", "Tom Baker", "http://127.0.0.1:18080/media/avatar2.png", "220481937", "");
        db.add("6823097531864209753", "Luna Park", "http://127.0.0.1:18080/media/avatar3.png", "517302846", "South Korea");
        TiktokUserList activity = Robolectric.buildActivity(TiktokUserList.class).setup().get();
        RecyclerView list = activity.findViewById(R.id.recyclerView);
        // Rows come newest first, so Luna, added last, leads. Tom has no country, so his third
        // line shows his id, 6791358024680135791, instead.
        assertEquals("Luna Park\n517302846\nSouth Korea\nTom Baker\n220481937\n6791358024680135791\n"
                + "Mai Nguyen\n382910457\nVietnam\n", RoboSupport.texts(list));

        row(list, "Tom Baker").findViewById(R.id.cardView).performClick();
        Intent started = shadowOf(activity).getNextStartedActivity();
        assertEquals(TiktokViewUser.class.getName(), started.getComponent().getClassName());
        // The card passes the row's stored id under "aweme_id".
        assertEquals("6791358024680135791", started.getStringExtra("aweme_id"));

        row(list, "Tom Baker").findViewById(R.id.delete).performClick();
        // The list changes after the click, not during it, so this waits until Tom's texts are
        // gone before looking up the next row.
        RoboSupport.await(() -> !RoboSupport.texts(list).contains("Tom"));
        row(list, "Mai Nguyen").findViewById(R.id.delete).performClick();
        RoboSupport.await(() -> RoboSupport.texts(list).equals("Luna Park\n517302846\nSouth Korea\n"));
        // Both deleted ids must be gone from storage as well as from the screen, leaving Luna as
        // the only record.
        assertFalse(db.exists("6791358024680135791") || db.exists("6804120937718252545"));
        assertEquals(1, db.count());
    }
}
