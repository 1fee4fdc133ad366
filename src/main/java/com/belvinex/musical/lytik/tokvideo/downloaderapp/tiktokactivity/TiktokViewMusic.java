/*
 * Opens a two-tab video screen for one music item by passing its extra key and the two music list
 * types to setVideoTabs, which TiktokViewTag also calls with its own values. setVideoTabs sets up
 * the toolbar, checks connectivity, places ads and reads the id. For each type it builds a
 * TiktokFragmentVideo whose arguments carry "type" and "id", and adds a matching tab.
 * TiktokPageAdapter pages those fragments in order, and two listeners keep the pager and the tabs
 * in step. Back and up show the interstitial, finish and slide out.
 */
package com.belvinex.musical.lytik.tokvideo.downloaderapp.tiktokactivity;

import android.os.Bundle;
import android.support.design.widget.TabLayout;
import android.support.v4.app.Fragment;
import android.support.v4.view.ViewPager;
import android.support.v7.app.ActionBar;
import android.support.v7.widget.Toolbar;
import android.view.MenuItem;
import android.widget.LinearLayout;
import android.widget.Toast;

import com.belvinex.musical.lytik.tokvideo.downloaderapp.R;
import com.belvinex.musical.lytik.tokvideo.downloaderapp.tiktokadapter.TiktokPageAdapter;
import com.belvinex.musical.lytik.tokvideo.downloaderapp.tiktokapi.TiktokRetrofit;
import com.belvinex.musical.lytik.tokvideo.downloaderapp.tiktokpopup.TiktokOffline;
import com.belvinex.musical.lytik.tokvideo.downloaderapp.tiktokutils.TiktokTabUtil;
import com.belvinex.musical.lytik.tokvideo.downloaderapp.tiktokutils.TiktokUtils;

import java.util.ArrayList;

/**
 * Hot and latest videos of one music ("music_id" extra), titled with the "title" extra, in the
 * search screen's layout.
 */
public class TiktokViewMusic extends TiktokHeader {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // All setup, including the layout, happens inside the shared helper, so this screen has no
        // view code of its own.
        setVideoTabs(this, "music_id", TiktokUtils.MUSIC_HOT_VIDEO, TiktokUtils.MUSIC_LATEST_VIDEO);
    }

    /**
     * Shared with TiktokViewTag: two TiktokFragmentVideo tabs, hot and latest, for the id held by
     * the idExtra extra. A missing id closes the screen with a message.
     */
    static void setVideoTabs(final TiktokHeader activity, String idExtra, int hotType, int latestType) {
        // The search layout is reused; it must provide toolbar, viewPager, adView and tabLayout.
        activity.setContentView(R.layout.tiktok_search);
        Toolbar toolbar = activity.findViewById(R.id.toolbar);
        activity.setSupportActionBar(toolbar);
        ActionBar actionBar = activity.getSupportActionBar();
        if (actionBar != null) {
            actionBar.setDisplayHomeAsUpEnabled(true);
            actionBar.setDisplayShowHomeEnabled(true);
        }
        final ViewPager viewPager = activity.findViewById(R.id.viewPager);
        LinearLayout adView = activity.findViewById(R.id.adView);
        TabLayout tabLayout = activity.findViewById(R.id.tabLayout);
        // Offline, only the prompt appears and the method returns before ads, tabs or the pager
        // adapter are set, so the pager stays empty.
        if (!new TiktokRetrofit(activity).online()) {
            new TiktokOffline(activity, new TiktokOffline.OfflineListener() {
                @Override
                public void onExit() {
                    activity.exit();
                }
            });
            return;
        }
        activity.tiktokAds.smartBanner(adView);
        activity.tiktokAds.requestInterstitial();

        // Read only after the online check, so an offline start shows the prompt even when the id
        // is missing.
        String id = activity.getIntent().getStringExtra(idExtra);
        if (id == null || id.isEmpty()) {
            Toast.makeText(activity, activity.getResources().getString(R.string.tiktok_view_id_missing), Toast.LENGTH_SHORT).show();
            activity.finish();
            return;
        }
        toolbar.setTitle(activity.getIntent().getStringExtra("title"));
        ArrayList<Fragment> fragmentList = new ArrayList<>();
        // Parallel arrays: index 0 pairs hotType with the hot title and index 1 pairs latestType
        // with latest, so tab i always labels page i.
        int[] types = {hotType, latestType};
        int[] titles = {R.string.hot, R.string.latest};
        for (int i = 0; i < types.length; i++) {
            Bundle bundle = new Bundle();
            // Both tabs get the same id and differ only in type.
            bundle.putInt("type", types[i]);
            bundle.putString("id", id);
            TiktokFragmentVideo fragment = new TiktokFragmentVideo();
            // Set before the pager attaches the fragment, whose view reads it.
            fragment.setTiktokAds(activity.tiktokAds);
            fragment.setArguments(bundle);
            fragmentList.add(fragment);
            tabLayout.addTab(tabLayout.newTab().setText(titles[i]));
        }
        new TiktokTabUtil(activity).fixed(tabLayout);
        viewPager.setAdapter(new TiktokPageAdapter(activity.getSupportFragmentManager(), fragmentList));
        // Swiping moves the tab indicator; the tab listener below does the reverse, so tapping a
        // tab moves the pager.
        viewPager.addOnPageChangeListener(new TabLayout.TabLayoutOnPageChangeListener(tabLayout));
        tabLayout.addOnTabSelectedListener(new TabLayout.OnTabSelectedListener() {
            @Override
            public void onTabSelected(TabLayout.Tab tab) {
                viewPager.setCurrentItem(tab.getPosition());
            }

            // Only selection needs handling; unselect and reselect do nothing.
            @Override
            public void onTabUnselected(TabLayout.Tab tab) {

            }

            @Override
            public void onTabReselected(TabLayout.Tab tab) {

            }
        });
    }

    @Override
    public void onBackPressed() {
        // The transition is overridden right after finish() so it replaces the default exit
        // animation.
        tiktokAds.showInterstitial();
        finish();
        overridePendingTransition(R.anim.fromleft, R.anim.toright);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == android.R.id.home) {
            tiktokAds.showInterstitial();
            finish();
            overridePendingTransition(R.anim.fromleft, R.anim.toright);
            return true;
        }
        return super.onOptionsItemSelected(item);
    }
}
