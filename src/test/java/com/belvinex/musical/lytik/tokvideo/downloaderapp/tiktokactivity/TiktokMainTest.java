/*
 * Exercises the main screen's feed grid and drawer against the local server. The feed tests wait
 * for the first page, then check that scrolling pages in more and that reload and pull-to-refresh
 * restart from the newest item. They also check that repeated idle-scroll events while a page is
 * pending ask for no other page. The drawer tests check which screens the menu opens with the
 * stored config absent and present.
 */
package com.belvinex.musical.lytik.tokvideo.downloaderapp.tiktokactivity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Looper;
import android.support.design.widget.NavigationView;
import android.support.v4.view.GravityCompat;
import android.support.v4.widget.DrawerLayout;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.widget.RecyclerView;
import android.view.Menu;
import android.view.View;

import com.belvinex.musical.lytik.tokvideo.downloaderapp.R;
import com.belvinex.musical.lytik.tokvideo.downloaderapp.RoboSupport;
import com.belvinex.musical.lytik.tokvideo.downloaderapp.tiktokadapter.TiktokVideoAdapter;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.util.ReflectionHelpers;

import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class TiktokMainTest {
    /**
     * Caption of the feed's first item, used to tell a fresh load from a paged one.
     */
    private static final String NEWEST = "Best knife trick #recipe #foodtok";

    @Before
    public void server() {
        RoboSupport.startServer();
    }

    private static TiktokMain start() {
        TiktokMain main = Robolectric.buildActivity(TiktokMain.class).setup().get();
        View loading = main.findViewById(R.id.loading);
        RecyclerView grid = main.findViewById(R.id.recyclerView);
        // A hidden loading view and at least 18 items mark the first page as shown.
        RoboSupport.await(() -> loading.getVisibility() == View.GONE && grid.getAdapter().getItemCount() >= 18);
        return main;
    }

    private static String first(RecyclerView grid) {
        RoboSupport.await(() -> grid.getChildCount() > 0);
        // The first text line of the first visible row is its caption.
        return RoboSupport.texts(grid.getChildAt(0)).split("\n")[0];
    }

    @Test
    public void feedFillsTheGridPagesOnScrollAndReloadsFromTheStart() {
        TiktokMain main = start();
        RecyclerView grid = main.findViewById(R.id.recyclerView);
        assertEquals(NEWEST, first(grid));
        assertTrue(RoboSupport.texts(grid).contains("Iced coffee three ways #foodtok #summer"));
        // Position 21 of the first load is an ad slot.
        assertTrue(((TiktokVideoAdapter) grid.getAdapter()).isAds(21));

        int paged = scrollToTheEnd(grid);
        main.findViewById(R.id.reload).performClick();
        assertRestarted(main, grid, paged);

        paged = scrollToTheEnd(grid);
        SwipeRefreshLayout refresh = main.findViewById(R.id.refresh);
        ((SwipeRefreshLayout.OnRefreshListener) ReflectionHelpers.getField(refresh, "mListener")).onRefresh();
        assertRestarted(main, grid, paged);
    }

    @Test
    public void scrollsWhileAPageIsPendingAskForNoOtherPage() throws Exception {
        // Only create() runs, so the grid has no size until the test lays it out; the loop runs
        // main-looper tasks one by one until the first page arrives, sleeping when idle so the
        // network answer can come, for at most ten seconds.
        TiktokMain main = Robolectric.buildActivity(TiktokMain.class).create().get();
        RecyclerView grid = main.findViewById(R.id.recyclerView);
        ShadowLooper looper = shadowOf(Looper.getMainLooper());
        long end = System.currentTimeMillis() + 10000;
        while (grid.getAdapter().getItemCount() == 0 && System.currentTimeMillis() < end) {
            if (looper.isIdle()) Thread.sleep(5); else looper.runOneTask();
        }
        int exactly = View.MeasureSpec.EXACTLY;
        // Measures and lays the grid out at 1080 by 1920 pixels by hand, since the activity was
        // never resumed.
        grid.measure(View.MeasureSpec.makeMeasureSpec(1080, exactly), View.MeasureSpec.makeMeasureSpec(1920, exactly));
        grid.layout(0, 0, 1080, 1920);
        List<RecyclerView.OnScrollListener> listeners = ReflectionHelpers.getField(grid, "mScrollListeners");
        // Three scroll-idle events while the next page is pending must not each ask for a page;
        // the count below is fixed at 25.
        for (int i = 0; i < 3; i++) listeners.get(0).onScrollStateChanged(grid, RecyclerView.SCROLL_STATE_IDLE);
        View loading = main.findViewById(R.id.loading);
        RoboSupport.await(() -> loading.getVisibility() == View.GONE);
        RoboSupport.settle(500);
        assertEquals(25, grid.getAdapter().getItemCount());
    }

    private static int scrollToTheEnd(RecyclerView grid) {
        int loaded = grid.getAdapter().getItemCount();
        grid.smoothScrollToPosition(loaded - 1);
        // Waits until the adapter grows past what was loaded, so the next page has arrived, and
        // returns the new count.
        RoboSupport.await(() -> grid.getAdapter().getItemCount() > loaded);
        return grid.getAdapter().getItemCount();
    }

    private static void assertRestarted(TiktokMain main, RecyclerView grid, int paged) {
        View loading = main.findViewById(R.id.loading);
        // A restart clears the paged items, so the count drops below paged before the fresh first
        // page is shown.
        RoboSupport.await(() -> grid.getAdapter().getItemCount() < paged && loading.getVisibility() == View.GONE);
        assertTrue(grid.getAdapter().getItemCount() >= 18);
        // Scrolls back so child 0 is the feed's first item.
        grid.scrollToPosition(0);
        assertEquals(NEWEST, first(grid));
    }

    @Test
    public void drawerWithoutFeaturesOpensSavedUsersFavouritesAndHistory() {
        TiktokMain main = Robolectric.buildActivity(TiktokMain.class).setup().get();
        Menu menu = ((NavigationView) main.findViewById(R.id.navigationView)).getMenu();
        // Without the stored config the drawer has four items, with Exit last.
        assertEquals(4, menu.size());
        assertEquals("Exit", menu.getItem(3).getTitle().toString());
        assertOpens(main, menu, TiktokUserList.class, TiktokFavorite.class, TiktokHistory.class);
    }

    @Test
    public void drawerWithFeaturesOpensEveryScreen() throws Exception {
        // Stores the server's config as the splash would, turning the features on before the
        // screen is built.
        RoboSupport.storeConfig();
        TiktokMain main = Robolectric.buildActivity(TiktokMain.class).setup().get();
        Menu menu = ((NavigationView) main.findViewById(R.id.navigationView)).getMenu();
        assertEquals(7, menu.size());
        assertEquals("Exit", menu.getItem(6).getTitle().toString());
        assertOpens(main, menu, TiktokDownload.class, TiktokAddUrl.class, TiktokUserList.class,
                TiktokFavorite.class, TiktokHistory.class, TiktokSetting.class);
    }

    @SafeVarargs
    private static void assertOpens(TiktokMain main, Menu menu, Class<? extends Activity>... screens) {
        DrawerLayout drawer = main.findViewById(R.id.drawerLayout);
        for (int i = 0; i < screens.length; i++) {
            drawer.openDrawer(GravityCompat.START, false);
            // The index is passed as the item id, so the menu's ids must run from 0 in the order
            // of screens; the drawer is reopened each time without animation.
            assertTrue(menu.performIdentifierAction(i, 0));
            assertEquals(screens[i].getName(), shadowOf(main).getNextStartedActivity().getComponent().getClassName());
        }
        // Each item started exactly one activity, so none is left queued.
        assertNull(shadowOf(main).getNextStartedActivity());
    }
}
