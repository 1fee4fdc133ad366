/*
 * Covers the music and hashtag screens, both TiktokHeader subclasses, each with a Hot and a Latest
 * grid of videos loaded from the server started before each test. start passes the id under the
 * extra each screen reads, plus a title. grid selects a tab and waits first for the pager's
 * fragment view, then for the grid to hold the expected number of videos. firstTitles reads the
 * first three titles. The tests compare those titles per tab, check that a video click starts
 * TiktokViewVideo with the video as JSON, and check that a missing or empty id closes the screen.
 */
package com.belvinex.musical.lytik.tokvideo.downloaderapp.tiktokactivity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.support.design.widget.TabLayout;
import android.support.v4.view.ViewPager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.widget.TextView;

import com.belvinex.musical.lytik.tokvideo.downloaderapp.R;
import com.belvinex.musical.lytik.tokvideo.downloaderapp.RoboSupport;
import com.belvinex.musical.lytik.tokvideo.downloaderapp.tiktokadapter.TiktokPageAdapter;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;
import java.util.List;

/** TiktokViewMusic and TiktokViewTag: the same hot and latest tabs, by music or by hashtag. */
@RunWith(RobolectricTestRunner.class)
public class TiktokViewMusicTest {

    @Before
    public void server() {
        RoboSupport.startServer();
    }

    private static TiktokHeader start(Class<? extends TiktokHeader> screen, String idExtra, String id, String title) {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), screen).putExtra("title", title);
        // A null id leaves the extra out entirely, unlike an empty string, so both forms of a
        // missing id can be tested.
        if (id != null) intent.putExtra(idExtra, id);
        return Robolectric.buildActivity(screen, intent).setup().get();
    }

    /** Selects the tab, waits until its grid holds count videos and returns the grid. */
    private static RecyclerView grid(TiktokHeader screen, int tab, int count) {
        ((TabLayout) screen.findViewById(R.id.tabLayout)).getTabAt(tab).select();
        // The fragment is looked up through the pager's adapter by tab index, and its view must
        // exist before the grid inside it can be read.
        TiktokPageAdapter pages = (TiktokPageAdapter) ((ViewPager) screen.findViewById(R.id.viewPager)).getAdapter();
        RoboSupport.await(() -> pages.getItem(tab).getView() != null);
        RecyclerView grid = pages.getItem(tab).getView().findViewById(R.id.recyclerView);
        // Waiting for the full count means all results have arrived, and at least three children
        // are needed because firstTitles reads exactly three.
        RoboSupport.await(() -> grid.getAdapter().getItemCount() == count && grid.getChildCount() >= 3);
        return grid;
    }

    private static List<String> firstTitles(RecyclerView grid) {
        List<String> titles = new ArrayList<>();
        // Laid-out cells in position order, so the list shows the tab's sort order.
        for (int i = 0; i < 3; i++) titles.add(((TextView) grid.getChildAt(i).findViewById(R.id.title)).getText().toString());
        return titles;
    }

    @Test
    public void musicTabsListHotByLikesAndLatestByTimeAndOpenAVideo() throws Exception {
        TiktokHeader music = start(TiktokViewMusic.class, "music_id", "6901847362510938404", "Dance Floor Anthem");
        assertEquals("Dance Floor Anthem", ((Toolbar) music.findViewById(R.id.toolbar)).getTitle().toString());
        TabLayout tabs = music.findViewById(R.id.tabLayout);
        assertEquals("Hot", tabs.getTabAt(0).getText().toString());
        assertEquals("Latest", tabs.getTabAt(1).getText().toString());

        // Both tabs hold 6 videos for this music, but the first three titles differ, showing each
        // tab's own order.
        RecyclerView hot = grid(music, 0, 6);
        assertEquals(List.of("Final routine of the summer #dance #summer", "Friday night moves #dance #summer",
                "Puppy learns to dance #pets #dance"), firstTitles(hot));
        assertEquals(List.of("Mirror practice #dance", "Flipping a dance track #lofi #dance",
                "Final routine of the summer #dance #summer"), firstTitles(grid(music, 1, 6)));

        // The click target is the cell's content view; the second hot video is the one opened.
        hot.getChildAt(1).findViewById(R.id.content).performClick();
        Intent video = shadowOf(music).getNextStartedActivity();
        assertEquals(TiktokViewVideo.class.getName(), video.getComponent().getClassName());
        // The whole video travels as a JSON string extra, and its aweme_id identifies which cell
        // was clicked.
        assertEquals("7245810392751000101", new JSONObject(video.getStringExtra("json")).getString("aweme_id"));
    }

    @Test
    public void tagTabsPageThroughAllVideosOfTheHashtag() {
        TiktokHeader tag = start(TiktokViewTag.class, "ch_id", "1654283097120001", "#dance");
        assertEquals("#dance", ((Toolbar) tag.findViewById(R.id.toolbar)).getTitle().toString());
        assertEquals(List.of("Final routine of the summer #dance #summer", "Beach choreo take 3 #dance #summer",
                "Friday night moves #dance #summer"), firstTitles(grid(tag, 0, 9)));
        assertEquals(List.of("Mirror practice #dance", "Flipping a dance track #lofi #dance",
                "Rooftop sunset dance #dance"), firstTitles(grid(tag, 1, 9)));
    }

    @Test
    public void missingIdClosesTheScreenWithAMessage() {
        // A missing id finishes the screen during setup and shows a toast explaining why.
        assertTrue(start(TiktokViewTag.class, "ch_id", null, "#dance").isFinishing());
        assertEquals("Nothing to show: the ID is missing", ShadowToast.getTextOfLatestToast());
        // An empty id also counts as missing.
        assertTrue(start(TiktokViewMusic.class, "music_id", "", "Summer Nights").isFinishing());
    }
}
