/*
 * Shows earlier viewed items in a three-column staggered grid, building on TiktokHeader for the
 * search toolbar, ads and exit. onCreate checks connectivity first. When offline, it shows only
 * the TiktokOffline dialog, whose exit callback ends the app. When online, it loads a banner,
 * preloads an interstitial, and attaches TiktokHistoryAdapter only if the history store has rows.
 * Leaving by back or by the up arrow shows the interstitial, finishes, and plays the reverse
 * slide.
 */
package com.belvinex.musical.lytik.tokvideo.downloaderapp.tiktokactivity;

import android.os.Bundle;
import android.support.design.widget.FloatingActionButton;
import android.support.v7.app.ActionBar;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.StaggeredGridLayoutManager;
import android.support.v7.widget.Toolbar;
import android.view.MenuItem;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;

import com.belvinex.musical.lytik.tokvideo.downloaderapp.R;
import com.belvinex.musical.lytik.tokvideo.downloaderapp.tiktokadapter.TiktokHistoryAdapter;
import com.belvinex.musical.lytik.tokvideo.downloaderapp.tiktokapi.TiktokRetrofit;
import com.belvinex.musical.lytik.tokvideo.downloaderapp.tiktokdb.TiktokHistoryDB;
import com.belvinex.musical.lytik.tokvideo.downloaderapp.tiktokpopup.TiktokOffline;
import com.belvinex.musical.lytik.tokvideo.downloaderapp.tiktokutils.TiktokConfig;
import com.belvinex.musical.lytik.tokvideo.downloaderapp.tiktokutils.TiktokLoading;

public class TiktokHistory extends TiktokHeader {
    /**
     * Stays null when the history was empty at creation.
     */
    private TiktokHistoryAdapter tiktokHistoryAdapter;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // super.onCreate sets up tiktokAds, which is used further down.
        super.onCreate(savedInstanceState);
        setContentView(R.layout.tiktok_history);
        TiktokHistoryDB tiktokHistoryDB = new TiktokHistoryDB(this);
        // Local instances separate from the base class's private fields, handed on to the adapter.
        TiktokConfig tiktokConfig = new TiktokConfig(this);
        TiktokRetrofit tiktokRetrofit = new TiktokRetrofit(this);

        Toolbar toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        ActionBar actionBar = getSupportActionBar();
        if (actionBar != null) {
            actionBar.setDisplayHomeAsUpEnabled(true);
            actionBar.setDisplayShowHomeEnabled(true);
        }

        FloatingActionButton clear = findViewById(R.id.clear);
        LinearLayout adView = findViewById(R.id.adView);
        ImageView loading = findViewById(R.id.loading);
        TiktokLoading tiktokLoading = new TiktokLoading(loading);

        RecyclerView recyclerView = findViewById(R.id.recyclerView);
        StaggeredGridLayoutManager layoutManager = new StaggeredGridLayoutManager(3, StaggeredGridLayoutManager.VERTICAL);
        recyclerView.setLayoutManager(layoutManager);

        // When offline, no ads, adapter or clear listener are set up, so the clear button does
        // nothing.
        if(!tiktokRetrofit.online()){
            new TiktokOffline(this, new TiktokOffline.OfflineListener() {
                @Override
                public void onExit() {
                    TiktokHistory.this.exit();
                }
            });
        }
        else {
            tiktokAds.smartBanner(adView);
            // Preloaded so that back and up can call showInterstitial.
            tiktokAds.requestInterstitial();

            // With no rows, no adapter is set and the grid stays empty.
            if (tiktokHistoryDB.count() > 0){
                tiktokHistoryAdapter = new TiktokHistoryAdapter(this, tiktokHistoryDB, tiktokRetrofit, tiktokConfig, tiktokLoading, tiktokAds);
                recyclerView.setAdapter(tiktokHistoryAdapter);
            }

            clear.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // The store is emptied first, then the on-screen list if there is one.
                    tiktokHistoryDB.clear();
                    // the adapter only exists when there was history to show
                    if (tiktokHistoryAdapter != null) {
                        tiktokHistoryAdapter.clear();
                    }
                }
            });
        }
    }

    @Override
    public void onBackPressed() {
        // The interstitial is shown before this activity finishes, with the same exit steps as the
        // up arrow below.
        tiktokAds.showInterstitial();
        finish();
        overridePendingTransition(R.anim.fromleft, R.anim.toright);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // android.R.id.home is the up arrow enabled in onCreate. Other items go to TiktokHeader,
        // which handles the app's own R.id.home.
        if (item.getItemId() == android.R.id.home) {
            tiktokAds.showInterstitial();
            finish();
            overridePendingTransition(R.anim.fromleft, R.anim.toright);
            return true;
        }
        return super.onOptionsItemSelected(item);
    }
}
