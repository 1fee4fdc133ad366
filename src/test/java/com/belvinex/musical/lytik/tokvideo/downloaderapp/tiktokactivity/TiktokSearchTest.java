package com.belvinex.musical.lytik.tokvideo.downloaderapp.tiktokactivity;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.support.design.widget.TabLayout;
import android.support.v4.view.ViewPager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.view.View;

import com.belvinex.musical.lytik.tokvideo.downloaderapp.R;
import com.belvinex.musical.lytik.tokvideo.downloaderapp.RoboSupport;
import com.belvinex.musical.lytik.tokvideo.downloaderapp.tiktokadapter.TiktokPageAdapter;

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
        RoboSupport.startServer();
    }

    private static TiktokSearch start(String query) {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), TiktokSearch.class).putExtra("query", query);
        return Robolectric.buildActivity(TiktokSearch.class, intent).setup().get();
    }

    /** Selects the tab and waits for its first row, which must show the given texts. */
    private static View row(TiktokSearch search, int tab, String texts) {
        ((TabLayout) search.findViewById(R.id.tabLayout)).getTabAt(tab).select();
        TiktokPageAdapter pages = (TiktokPageAdapter) ((ViewPager) search.findViewById(R.id.viewPager)).getAdapter();
        RoboSupport.await(() -> {
            View page = pages.getItem(tab).getView();
            return page != null && ((RecyclerView) page.findViewById(R.id.recyclerView)).getChildCount() > 0;
        });
        View row = ((RecyclerView) pages.getItem(tab).getView().findViewById(R.id.recyclerView)).getChildAt(0);
        assertEquals(texts, RoboSupport.texts(row));
        return row;
    }

    private static Intent open(TiktokSearch search, View row, Class<?> screen) {
        row.performClick();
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
        assertEquals("6804120937718252545", user.getStringExtra("aweme_id"));

        Intent tag = open(search, row(search, 2, "dance\n3 Joined\n"), TiktokViewTag.class);
        assertEquals("1654283097120001", tag.getStringExtra("ch_id"));
        assertEquals("#dance", tag.getStringExtra("title"));
    }

    @Test
    public void leadingAtOrHashIsDroppedAndSpacesAreSent() {
        row(start("@luna"), 1, "Luna Park\nProducer. Beats & loops for studying\n");
        row(start("#food"), 2, "foodtok\n1 Joined\n");
        row(start("kitchen groove"), 0, "Kitchen Groove\n5 Used\n");
    }
}
