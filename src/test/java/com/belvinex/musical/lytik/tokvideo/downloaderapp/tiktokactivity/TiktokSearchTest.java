/*
 * Drives the search activity under Robolectric and checks that its Music, user and Tags tabs each
 * list results whose first row opens the matching detail screen with the right extras. The helpers
 * chain together. start builds the activity from a "query" extra. row selects a tab and polls
 * until that tab's fragment has drawn a row. open clicks the row and reads the intent Robolectric
 * recorded. A separate test binds the list adapter by hand to one reused holder, to check that
 * rows lacking usable data show no text and start nothing.
 */
package com.belvinex.musical.lytik.tokvideo.downloaderapp.tiktokactivity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.support.design.widget.TabLayout;
import android.support.v4.app.Fragment;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.view.View;
import android.widget.FrameLayout;

import com.belvinex.musical.lytik.tokvideo.downloaderapp.R;
import com.belvinex.musical.lytik.tokvideo.downloaderapp.RoboSupport;
import com.belvinex.musical.lytik.tokvideo.downloaderapp.tiktokadapter.TiktokSearchFragmentAdapter;
import com.belvinex.musical.lytik.tokvideo.downloaderapp.tiktokutils.TiktokAds;

import org.json.JSONArray;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class TiktokSearchTest {

    @Before
    public void server() {
        // Started before each test, so the searches launched below have something to fetch results
        // from.
        RoboSupport.startServer();
    }

    private static TiktokSearch start(String query) {
        // setup() carries the activity through create, start, resume and visible, so the toolbar
        // and tabs exist once this returns.
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), TiktokSearch.class).putExtra("query", query);
        return Robolectric.buildActivity(TiktokSearch.class, intent).setup().get();
    }

    /** The list of the tab: that of the fragment of its type that the pager shows. */
    private static RecyclerView list(TiktokSearch search, int tab) {
        // Pages are matched by their "type" argument rather than by position, so the lookup does
        // not depend on the order the fragment manager holds them in. A page whose view is not
        // created yet is skipped, and the resulting null means "not ready" to row.
        for (Fragment page : search.getSupportFragmentManager().getFragments()) {
            if (page.getArguments().getInt("type") == tab && page.getView() != null) return page.getView().findViewById(R.id.recyclerView);
        }
        return null;
    }

    /** Selects the tab and waits for its first row, which must show the given texts. */
    private static View row(TiktokSearch search, int tab, String texts) {
        ((TabLayout) search.findViewById(R.id.tabLayout)).getTabAt(tab).select();
        // list is called afresh on each poll because the tab's fragment and its rows may only
        // appear some time after selection; the wait ends once the list exists and has laid out at
        // least one child.
        RoboSupport.await(() -> list(search, tab) != null && list(search, tab).getChildCount() > 0);
        View row = list(search, tab).getChildAt(0);
        // Expected strings give each shown text followed by a newline, e.g. "Dance Floor Anthem\n6
        // Used\n" is the title and then the usage line.
        assertEquals(texts, RoboSupport.texts(row));
        return row;
    }

    private static Intent open(TiktokSearch search, View row, Class<?> screen) {
        row.performClick();
        // getNextStartedActivity removes the oldest recorded start, so each open reads the intent
        // its own click produced.
        Intent intent = shadowOf(search).getNextStartedActivity();
        assertEquals(screen.getName(), intent.getComponent().getClassName());
        return intent;
    }

    @Test
    public void musicUserAndTagTabsListResultsThatOpenTheirScreens() {
        TiktokSearch search = start("dance");
        assertEquals("Search: dance", ((Toolbar) search.findViewById(R.id.toolbar)).getTitle().toString());
        TabLayout tabs = search.findViewById(R.id.tabLayout);
        assertEquals("Music", tabs.getTabAt(0).getText().toString());
        assertEquals("Tags", tabs.getTabAt(2).getText().toString());

        Intent music = open(search, row(search, 0, "Dance Floor Anthem\n6 Used\n"), TiktokViewMusic.class);
        assertEquals("6901847362510938404", music.getStringExtra("music_id"));
        assertEquals("Dance Floor Anthem", music.getStringExtra("title"));

        Intent user = open(search, row(search, 1, "Mai Nguyen\nDance every day, new routine on Fridays\n"), TiktokViewUser.class);
        // User rows pass the user's id under the "aweme_id" extra, the same key the saved-user
        // list uses.
        assertEquals("6804120937718252545", user.getStringExtra("aweme_id"));

        Intent tag = open(search, row(search, 2, "dance\n3 Joined\n"), TiktokViewTag.class);
        assertEquals("1654283097120001", tag.getStringExtra("ch_id"));
        // The tag screen's title gains a leading "#" that the row text "dance" lacks.
        assertEquals("#dance", tag.getStringExtra("title"));
    }

    @Test
    public void tabsRestoredAfterRecreationStillSearch() {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), TiktokSearch.class).putExtra("query", "dance");
        // recreate() destroys and rebuilds the activity from its saved state, so the pager's
        // fragments come back restored; the test passes only if those pages still run the search
        // and show rows.
        TiktokSearch search = Robolectric.buildActivity(TiktokSearch.class, intent).setup().recreate().get();
        row(search, 1, "Mai Nguyen\nDance every day, new routine on Fridays\n");
    }

    @Test
    public void aRecycledRowKeepsNothingOfTheRowBefore() throws Exception {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        // Row 0 is a complete user. The others each lack something: a user with no uid, a
        // challenge with only its name, and an entry of neither kind.
        JSONArray rows = new JSONArray("[{\"user_info\":{\"uid\":\"6804120937718252545\",\"nickname\":\"Mai Nguyen\"}},"
                + "{\"user_info\":{\"nickname\":\"No Id\"}},{\"challenge_info\":{\"cha_name\":\"dance\"}},{\"other\":1}]");
        TiktokSearchFragmentAdapter adapter = new TiktokSearchFragmentAdapter(activity, rows, new TiktokAds(activity));
        // One holder is created and rebound to every row, so any text or click listener left by an
        // earlier bind would show up in the checks below.
        TiktokSearchFragmentAdapter.ViewHolder holder = adapter.onCreateViewHolder(new FrameLayout(activity), 0);
        adapter.onBindViewHolder(holder, 0);
        assertEquals("Mai Nguyen\n", RoboSupport.texts(holder.itemView));
        for (int i = 1; i < rows.length(); i++) {
            adapter.onBindViewHolder(holder, i);
            // After the full user row, each incomplete row must clear every text rather than leave
            // the previous one in place.
            assertEquals("", RoboSupport.texts(holder.itemView));
            holder.itemView.findViewById(R.id.cardView).performClick();
            // A click on an incomplete row's card must start nothing; null means no activity was
            // recorded.
            assertNull(shadowOf(activity).getNextStartedActivity());
        }
    }

    @Test
    public void leadingAtOrHashIsDroppedAndSpacesAreSent() {
        // Each query yields its own first row, so these expectations hold only if the leading "@"
        // or "#" is removed and "kitchen groove" is sent with its space.
        row(start("@luna"), 1, "Luna Park\nProducer. Beats & loops for studying\n");
        row(start("#food"), 2, "foodtok\n1 Joined\n");
        row(start("kitchen groove"), 0, "Kitchen Groove\n5 Used\n");
    }
}
