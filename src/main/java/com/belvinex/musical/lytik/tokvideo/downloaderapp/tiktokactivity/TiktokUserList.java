/*
 * Builds the saved-users screen: the toolbar gets an up arrow, then TiktokRetrofit decides between
 * the two paths. Offline, the TiktokOffline prompt appears and its exit callback calls exit().
 * Online, a banner is placed, an interstitial is requested, and when TiktokUserDB holds rows, that
 * database and the shared tiktokAds go to TiktokUserListAdapter. Leaving by back or by the up
 * arrow takes the same three steps: show the interstitial, finish, then slide out.
 */
package com.belvinex.musical.lytik.tokvideo.downloaderapp.tiktokactivity;

import android.os.Bundle;
import android.support.v7.app.ActionBar;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.view.MenuItem;
import android.widget.LinearLayout;

import com.belvinex.musical.lytik.tokvideo.downloaderapp.R;
import com.belvinex.musical.lytik.tokvideo.downloaderapp.tiktokadapter.TiktokUserListAdapter;
import com.belvinex.musical.lytik.tokvideo.downloaderapp.tiktokapi.TiktokRetrofit;
import com.belvinex.musical.lytik.tokvideo.downloaderapp.tiktokdb.TiktokUserDB;
import com.belvinex.musical.lytik.tokvideo.downloaderapp.tiktokpopup.TiktokOffline;

/**
 * Lists the saved users, one row each, in the favourites screen's layout. Ads and the list load
 * only when a connection is available.
 */
public class TiktokUserList extends TiktokHeader {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The favourites layout is reused, so it must still contain the toolbar, adView and
        // recyclerView ids looked up below.
        setContentView(R.layout.tiktok_favorite);
        TiktokUserDB tiktokUserDB = new TiktokUserDB(this);
        TiktokRetrofit tiktokRetrofit = new TiktokRetrofit(this);

        Toolbar toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        // The action bar is read back after setSupportActionBar and may be null, which the check
        // below guards.
        ActionBar actionBar = getSupportActionBar();
        if (actionBar != null) {
            actionBar.setDisplayHomeAsUpEnabled(true);
            actionBar.setDisplayShowHomeEnabled(true);
        }

        LinearLayout adView = findViewById(R.id.adView);
        RecyclerView recyclerView = findViewById(R.id.recyclerView);
        recyclerView.setLayoutManager(new LinearLayoutManager(this, LinearLayoutManager.VERTICAL, false));

        // Connectivity is checked once, at creation, so coming online later does not load the
        // list.
        if (!tiktokRetrofit.online()) {
            new TiktokOffline(this, new TiktokOffline.OfflineListener() {
                @Override
                public void onExit() {
                    exit();
                }
            });
        } else {
            tiktokAds.smartBanner(adView);
            // Requested on entry so that an ad can be ready when back or up calls
            // showInterstitial.
            tiktokAds.requestInterstitial();
            // An empty users table leaves the list without an adapter.
            if (tiktokUserDB.count() > 0) {
                recyclerView.setAdapter(new TiktokUserListAdapter(this, tiktokUserDB, tiktokAds));
            }
        }
    }

    /**
     * Back and the up arrow both show the interstitial before finishing and animating out.
     */
    @Override
    public void onBackPressed() {
        tiktokAds.showInterstitial();
        finish();
        overridePendingTransition(R.anim.fromleft, R.anim.toright);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // android.R.id.home is the up arrow enabled in onCreate; any other item goes to the
        // superclass.
        if (item.getItemId() == android.R.id.home) {
            tiktokAds.showInterstitial();
            finish();
            overridePendingTransition(R.anim.fromleft, R.anim.toright);
            return true;
        }
        return super.onOptionsItemSelected(item);
    }
}
