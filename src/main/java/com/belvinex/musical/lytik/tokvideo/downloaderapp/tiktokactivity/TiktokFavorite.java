/*
 * Lists favorited videos in a three-column staggered grid, with a toolbar back arrow and an ad
 * banner. onCreate builds the config, favorite database and network helpers, then branches on
 * TiktokRetrofit.online(). When offline the TiktokOffline popup is shown and its exit callback
 * calls exit(); when online the banner and interstitial are requested and the adapter is attached
 * only if the favorite database holds rows. Pressing back and tapping the toolbar arrow both show
 * the interstitial, finish, and apply the same slide-out animation.
 */
package com.belvinex.musical.lytik.tokvideo.downloaderapp.tiktokactivity;

import android.os.Bundle;
import android.support.v7.app.ActionBar;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.StaggeredGridLayoutManager;
import android.support.v7.widget.Toolbar;
import android.view.MenuItem;
import android.widget.ImageView;
import android.widget.LinearLayout;

import com.belvinex.musical.lytik.tokvideo.downloaderapp.R;
import com.belvinex.musical.lytik.tokvideo.downloaderapp.tiktokadapter.TiktokFavoriteAdapter;
import com.belvinex.musical.lytik.tokvideo.downloaderapp.tiktokapi.TiktokRetrofit;
import com.belvinex.musical.lytik.tokvideo.downloaderapp.tiktokdb.TiktokFavoriteDB;
import com.belvinex.musical.lytik.tokvideo.downloaderapp.tiktokpopup.TiktokOffline;
import com.belvinex.musical.lytik.tokvideo.downloaderapp.tiktokutils.TiktokConfig;
import com.belvinex.musical.lytik.tokvideo.downloaderapp.tiktokutils.TiktokLoading;

public class TiktokFavorite extends TiktokHeader {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Must come before any findViewById call so the views exist.
        setContentView(R.layout.tiktok_favorite);
        TiktokConfig tiktokConfig = new TiktokConfig(this);
        TiktokFavoriteDB tiktokFavoriteDB = new TiktokFavoriteDB(this);
        TiktokRetrofit tiktokRetrofit = new TiktokRetrofit(this);

        Toolbar toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        ActionBar actionBar = getSupportActionBar();
        if (actionBar != null) {
            actionBar.setDisplayHomeAsUpEnabled(true);
            actionBar.setDisplayShowHomeEnabled(true);
        }

        ImageView loadingImage = findViewById(R.id.loading);
        TiktokLoading tiktokLoading = new TiktokLoading(loadingImage);
        LinearLayout adView = findViewById(R.id.adView);
        RecyclerView recyclerView = findViewById(R.id.recyclerView);
        recyclerView.setLayoutManager(new StaggeredGridLayoutManager(3, StaggeredGridLayoutManager.VERTICAL));

        // When offline nothing is loaded at all: no ads and no adapter.
        if (!tiktokRetrofit.online()) {
            new TiktokOffline(this, new TiktokOffline.OfflineListener() {
                @Override
                public void onExit() {
                    exit();
                }
            });
        } else {
            tiktokAds.smartBanner(adView);
            tiktokAds.requestInterstitial();
            // An empty favorites table leaves the RecyclerView without an adapter, so the screen
            // shows no items.
            if (tiktokFavoriteDB.count() > 0) {
                recyclerView.setAdapter(new TiktokFavoriteAdapter(this, tiktokFavoriteDB, tiktokRetrofit, tiktokConfig, tiktokLoading, tiktokAds));
            }
        }
    }

    @Override
    public void onBackPressed() {
        // Showing the interstitial before finish() lets it appear while the activity closes.
        tiktokAds.showInterstitial();
        finish();
        overridePendingTransition(R.anim.fromleft, R.anim.toright);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Matches the up arrow turned on by setDisplayHomeAsUpEnabled; returning true stops
        // further handling.
        if (item.getItemId() == android.R.id.home) {
            tiktokAds.showInterstitial();
            finish();
            overridePendingTransition(R.anim.fromleft, R.anim.toright);
            return true;
        }
        return super.onOptionsItemSelected(item);
    }
}
