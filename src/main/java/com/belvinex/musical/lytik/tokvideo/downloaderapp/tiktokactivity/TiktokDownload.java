/*
 * Shows the saved downloads in a three-column staggered grid, with a toolbar back arrow and an ad
 * banner. onCreate creates helpers bound to this activity and then checks connectivity through
 * TiktokRetrofit.online(). When offline it opens the TiktokOffline popup, whose exit callback
 * calls exit(); when online it loads the banner, requests an interstitial and attaches the adapter
 * only if the download database has rows. The back button and the toolbar arrow leave the screen
 * the same way: show the interstitial, finish, then play the slide-out animation.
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
import com.belvinex.musical.lytik.tokvideo.downloaderapp.tiktokadapter.TiktokDownloadAdapter;
import com.belvinex.musical.lytik.tokvideo.downloaderapp.tiktokapi.TiktokRetrofit;
import com.belvinex.musical.lytik.tokvideo.downloaderapp.tiktokdb.TiktokDlDB;
import com.belvinex.musical.lytik.tokvideo.downloaderapp.tiktokpopup.TiktokOffline;
import com.belvinex.musical.lytik.tokvideo.downloaderapp.tiktokutils.TiktokConfig;
import com.belvinex.musical.lytik.tokvideo.downloaderapp.tiktokutils.TiktokFileUtils;
import com.belvinex.musical.lytik.tokvideo.downloaderapp.tiktokutils.TiktokLoading;
import com.belvinex.musical.lytik.tokvideo.downloaderapp.tiktokutils.TiktokShareUtils;

public class TiktokDownload extends TiktokHeader {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The layout must be set before the findViewById calls below, or they would find no views.
        setContentView(R.layout.tiktok_download);
        TiktokConfig tiktokConfig = new TiktokConfig(this);
        TiktokRetrofit tiktokRetrofit = new TiktokRetrofit(this);
        TiktokFileUtils tiktokFileUtils = new TiktokFileUtils(this);
        TiktokShareUtils tiktokShareUtils = new TiktokShareUtils(this);
        TiktokDlDB tiktokDlDB = new TiktokDlDB(this);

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
        // Three columns stacked vertically, so items of different heights pack without gaps.
        recyclerView.setLayoutManager(new StaggeredGridLayoutManager(3, StaggeredGridLayoutManager.VERTICAL));
        // Offline means no banner, no interstitial and no adapter; the list stays empty behind the
        // popup.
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
            // With zero rows no adapter is set, so the RecyclerView draws nothing.
            if (tiktokDlDB.count() > 0) {
                // The adapter receives the same helper instances created above, so it shares their
                // state with this activity.
                recyclerView.setAdapter(new TiktokDownloadAdapter(this, tiktokDlDB, tiktokAds, this, tiktokConfig, tiktokRetrofit, tiktokLoading, tiktokFileUtils, tiktokShareUtils));
            }
        }
    }

    @Override
    public void onBackPressed() {
        // The interstitial is requested before finish() so it is shown as the screen closes.
        tiktokAds.showInterstitial();
        finish();
        overridePendingTransition(R.anim.fromleft, R.anim.toright);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // android.R.id.home is the up arrow enabled on the action bar in onCreate.
        if (item.getItemId() == android.R.id.home) {
            tiktokAds.showInterstitial();
            finish();
            overridePendingTransition(R.anim.fromleft, R.anim.toright);
            return true;
        }
        // Any other menu item goes to the superclass.
        return super.onOptionsItemSelected(item);
    }
}
