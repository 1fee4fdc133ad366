/*
 * Shows search results for the query carried by the launching intent, with one tab and one
 * TiktokSearchFragment per entry in the search_tab array. Each fragment gets the query, its tab
 * index as its type, and this activity's ads object. When offline, only the TiktokOffline popup is
 * created and no tabs are built. Back and the toolbar up arrow both call showInterstitial and then
 * finish with a reverse slide animation.
 */
package com.belvinex.musical.lytik.tokvideo.downloaderapp.tiktokactivity;

import android.content.res.Resources;
import android.os.Bundle;
import android.support.design.widget.TabLayout;
import android.support.v4.app.Fragment;
import android.support.v4.view.ViewPager;
import android.support.v7.app.ActionBar;
import android.support.v7.widget.Toolbar;
import android.view.MenuItem;
import android.widget.LinearLayout;

import com.belvinex.musical.lytik.tokvideo.downloaderapp.R;
import com.belvinex.musical.lytik.tokvideo.downloaderapp.tiktokadapter.TiktokPageAdapter;
import com.belvinex.musical.lytik.tokvideo.downloaderapp.tiktokapi.TiktokRetrofit;
import com.belvinex.musical.lytik.tokvideo.downloaderapp.tiktokpopup.TiktokOffline;
import com.belvinex.musical.lytik.tokvideo.downloaderapp.tiktokutils.TiktokTabUtil;

import java.util.ArrayList;

import org.apache.commons.lang3.StringUtils;

public class TiktokSearch extends TiktokHeader {
    private ViewPager viewPager;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.tiktok_search);
        setSearch();
        Resources resources = getResources();
        TiktokTabUtil tiktokTabUtil = new TiktokTabUtil(this);
        TiktokRetrofit tiktokRetrofit = new TiktokRetrofit(this);
        Toolbar toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        ActionBar actionBar = getSupportActionBar();
        if (actionBar != null) {
            actionBar.setDisplayHomeAsUpEnabled(true);
            actionBar.setDisplayShowHomeEnabled(true);
        }
        viewPager = findViewById(R.id.viewPager);
        LinearLayout adView = findViewById(R.id.adView);
        TabLayout tabLayout = findViewById(R.id.tabLayout);
        if (!tiktokRetrofit.online()) {
            new TiktokOffline(this, new TiktokOffline.OfflineListener() {
                @Override
                public void onExit() {
                    exit();
                }
            });
        } else {
            // Ads
            tiktokAds.smartBanner(adView);
            tiktokAds.requestInterstitial();

            // Get query value
            String query = getIntent().getStringExtra("query");
            toolbar.setTitle(resources.getString(R.string.tiktok_search_title_update, query));
            ArrayList<Fragment> fragmentList = new ArrayList<>();
            String[] tab = resources.getStringArray(R.array.search_tab);
            for (int i = 0; i < tab.length; i++) {
                Bundle bundle = new Bundle();
                bundle.putString("query", query);
                // The fragment maps type 1 to users, 2 to tags and any other value to music, so
                // search_tab's order must follow that mapping.
                bundle.putInt("type", i);
                TiktokSearchFragment fragment = new TiktokSearchFragment();
                fragment.setArguments(bundle);
                // Handed over before the pager attaches the fragment and creates its view.
                fragment.setTiktokAds(tiktokAds);
                fragmentList.add(fragment);
                // capitalize upper-cases only the first character of the tab label.
                tabLayout.addTab(tabLayout.newTab().setText(StringUtils.capitalize(tab[i])));
            }
            tiktokTabUtil.fixed(tabLayout);
            TiktokPageAdapter tiktokPageAdapter = new TiktokPageAdapter(getSupportFragmentManager(), fragmentList);
            viewPager.setAdapter(tiktokPageAdapter);
            // Pager swipes select the matching tab, and the tab listener below moves the pager on
            // taps; together they keep both in step.
            viewPager.addOnPageChangeListener(new TabLayout.TabLayoutOnPageChangeListener(tabLayout));
            tabLayout.addOnTabSelectedListener(new TabLayout.OnTabSelectedListener() {
                @Override
                public void onTabSelected(TabLayout.Tab tab) {
                    viewPager.setCurrentItem(tab.getPosition());
                }

                @Override
                public void onTabUnselected(TabLayout.Tab tab) {

                }

                @Override
                public void onTabReselected(TabLayout.Tab tab) {

                }
            });
        }
    }

    private void goToMainPage() {
        finish();
        // Called after finish() so the closing uses the reverse of the opening slide.
        overridePendingTransition(R.anim.fromleft, R.anim.toright);
    }

    @Override
    public void onBackPressed() {
        // The result is ignored; the activity finishes whether or not an ad appears.
        tiktokAds.showInterstitial();
        goToMainPage();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            // The up arrow enabled in onCreate behaves exactly like back.
            case android.R.id.home:
                tiktokAds.showInterstitial();
                goToMainPage();
                return true;
        }
        return super.onOptionsItemSelected(item);
    }
}
