/*
 * Shows a three-column grid of videos from the main-page feed, plus a navigation drawer whose
 * entries open other screens. onCreate wires the views and checks connectivity. Only when online
 * does it start ads, build the drawer menu, attach the paging, refresh and reload handlers, and
 * fire the first request; offline, only the TiktokOffline popup is created. Every fetch goes
 * through getForYou: the initial load, scroll paging, swipe refresh and the reload button. The
 * onLoading and loadmore fields it sets are what let the scroll listener decide whether to ask for
 * the next page.
 */
package com.belvinex.musical.lytik.tokvideo.downloaderapp.tiktokactivity;

import android.content.Context;
import android.content.Intent;
import android.content.res.Resources;
import android.content.res.TypedArray;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.design.widget.FloatingActionButton;
import android.support.design.widget.NavigationView;
import android.support.v4.view.GravityCompat;
import android.support.v4.widget.DrawerLayout;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.app.ActionBarDrawerToggle;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;

import com.belvinex.musical.lytik.tokvideo.downloaderapp.R;
import com.belvinex.musical.lytik.tokvideo.downloaderapp.tiktokadapter.TiktokVideoAdapter;
import com.belvinex.musical.lytik.tokvideo.downloaderapp.tiktokapi.TiktokApi;
import com.belvinex.musical.lytik.tokvideo.downloaderapp.tiktokapi.TiktokRetrofit;
import com.belvinex.musical.lytik.tokvideo.downloaderapp.tiktokpopup.TiktokOffline;
import com.belvinex.musical.lytik.tokvideo.downloaderapp.tiktokutils.Json;
import com.belvinex.musical.lytik.tokvideo.downloaderapp.tiktokutils.TiktokConfig;
import com.belvinex.musical.lytik.tokvideo.downloaderapp.tiktokutils.TiktokLoading;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

public class TiktokMain extends TiktokHeader {

    private Context context;
    private SwipeRefreshLayout refresh;
    private DrawerLayout drawerLayout;
    private TiktokVideoAdapter tiktokVideoAdapter;
    private GridLayoutManager gridLayoutManager;
    private TiktokLoading tiktokLoading;
    private TiktokRetrofit tiktokRetrofit;
    private TiktokConfig tiktokConfig;
    /**
     * True from the moment getForYou sends a request until its response or failure callback runs.
     */
    private boolean onLoading = false;
    /**
     * Set only when the latest response had a has_more key; each response or failure resets it to
     * false first.
     */
    private boolean loadmore = false;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.tiktok_main);
        Resources resources = getResources();
        context = TiktokMain.this;
        tiktokConfig = new TiktokConfig(this);
        tiktokRetrofit = new TiktokRetrofit(this);
        Toolbar toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        NavigationView navigationView = findViewById(R.id.navigationView);
        drawerLayout = findViewById(R.id.drawerLayout);
        refresh = findViewById(R.id.refresh);
        LinearLayout adLayout = findViewById(R.id.adview);
        ImageView loadingView = findViewById(R.id.loading);
        tiktokLoading = new TiktokLoading(loadingView);
        FloatingActionButton reloadButton = findViewById(R.id.reload);
        RecyclerView recyclerView = findViewById(R.id.recyclerView);
        gridLayoutManager = new GridLayoutManager(TiktokMain.this, 3);
        tiktokVideoAdapter = new TiktokVideoAdapter(this, tiktokAds, false);
        // Ad rows span all 3 columns so they fill a whole row; every other item takes one column.
        gridLayoutManager.setSpanSizeLookup(new GridLayoutManager.SpanSizeLookup() {
            @Override
            public int getSpanSize(int position) {
                return (tiktokVideoAdapter.isAds(position)) ? 3 : 1;
            }
        });
        recyclerView.setLayoutManager(gridLayoutManager);
        recyclerView.setAdapter(tiktokVideoAdapter);

        // Check connection.
        if (!tiktokRetrofit.online()) {
            // When offline, the refresh, reload and scroll handlers below are never attached, so
            // those views do nothing.
            new TiktokOffline(TiktokMain.this, new TiktokOffline.OfflineListener() {
                @Override
                public void onExit() {
                    exit();
                }
            });
        } else {
            // Ads
            tiktokAds.smartBanner(adLayout);
            tiktokAds.requestInterstitial();

            // Set menu
            Menu menu = navigationView.getMenu();
            String[] titles;
            TypedArray icons;
            // The item ids given below are array indices, and the click handler switches on them
            // (0 to 6 with features, 0 to 3 without), so each array's order must match those
            // cases.
            if (tiktokConfig.features()) {
                titles = resources.getStringArray(R.array.menu_title_features);
                icons = resources.obtainTypedArray(R.array.menu_icon_features);
            } else {
                titles = resources.getStringArray(R.array.menu_title);
                icons = resources.obtainTypedArray(R.array.menu_icon);
            }
            for (int i = 0; i < titles.length; i++) {
                // Id and order are both the index, so items appear in array order and a click maps
                // straight back to its position.
                MenuItem item = menu.add(Menu.NONE, i, i, titles[i]);
                // When the icon array has no resource at this index, -1 is passed instead of a
                // real icon.
                item.setIcon(icons.getResourceId(i, -1));
            }
            // Recycled once the loop is done; the TypedArray must not be read after this.
            icons.recycle();

            // Navigation menu toggle
            ActionBarDrawerToggle drawerToggle = new ActionBarDrawerToggle(
                    TiktokMain.this, drawerLayout, toolbar, R.string.open_drawer, R.string.close_drawer) {
                @Override
                public void onDrawerClosed(View drawerView) {
                    super.onDrawerClosed(drawerView);
                }

                @Override
                public void onDrawerOpened(View drawerView) {
                    super.onDrawerOpened(drawerView);
                }
            };
            // Makes the toolbar's drawer indicator match the drawer's current open or closed
            // state.
            drawerToggle.syncState();

            // Navigation menu on item click listener
            navigationView.setNavigationItemSelectedListener(new NavigationView.OnNavigationItemSelectedListener() {
                @Override
                public boolean onNavigationItemSelected(@NonNull MenuItem item) {
                    // Stays null for the exit entry and for any id the switch doesn't match, so no
                    // screen is started for those.
                    Intent intent = null;
                    if (tiktokConfig.features()) {
                        switch (item.getItemId()) {
                            case 0:
                                intent = new Intent(context, TiktokDownload.class);
                                break;
                            case 1:
                                intent = new Intent(context, TiktokAddUrl.class);
                                break;
                            case 2:
                                intent = new Intent(context, TiktokUserList.class);
                                break;
                            case 3:
                                intent = new Intent(context, TiktokFavorite.class);
                                break;
                            case 4:
                                intent = new Intent(context, TiktokHistory.class);
                                break;
                            case 5:
                                intent = new Intent(context, TiktokSetting.class);
                                break;
                            case 6:
                                // exit() is called here only when showInterstitial returns false.
                                if (!tiktokAds.showInterstitial())
                                    exit();
                                break;
                        }
                    } else {
                        switch (item.getItemId()) {
                            case 0:
                                intent = new Intent(context, TiktokUserList.class);
                                break;
                            case 1:
                                intent = new Intent(context, TiktokFavorite.class);
                                break;
                            case 2:
                                intent = new Intent(context, TiktokHistory.class);
                                break;
                            case 3:
                                if (!tiktokAds.showInterstitial())
                                    exit();
                                break;
                        }
                    }
                    if (intent != null) {
                        // The result is ignored here; the new screen starts whether or not the
                        // interstitial is shown.
                        tiktokAds.showInterstitial();
                        startActivity(intent);
                        overridePendingTransition(R.anim.fromright, R.anim.toleft);
                    }
                    // Runs for every selection, including unmatched ids; returning true marks the
                    // item as handled.
                    drawerLayout.closeDrawers();
                    return true;
                }
            });

            // Loading data
            getForYou(TiktokApi.mainPage() + "&min_cursor=0", false);

            recyclerView.addOnScrollListener(new RecyclerView.OnScrollListener() {
                @Override
                public void onScrolled(RecyclerView recyclerView, int dx, int dy) {
                    super.onScrolled(recyclerView, dx, dy);
                }

                @Override
                public void onScrollStateChanged(RecyclerView recyclerView, int newState) {
                    // Checked only when the scroll state changes, not on every scrolled pixel.
                    int items = gridLayoutManager.getChildCount();
                    int totalitems = gridLayoutManager.getItemCount();
                    int firstitem = gridLayoutManager.findFirstVisibleItemPosition();
                    // Fires within 4 items of the end: with 30 items, 6 visible and the first at
                    // 20, 20 + 6 + 4 = 30 >= 30, so the next page is requested.
                    if (firstitem + items + 4 >= totalitems) {
                        // loadmore is true only after a response that carried has_more, and
                        // onLoading is true while a page is pending, so no other page is
                        // requested then.
                        if (loadmore && !onLoading) {
                            // min_cursor=-1 requests a further page, and its items are appended.
                            getForYou(TiktokApi.mainPage() + "&min_cursor=-1", false);
                        }
                    }
                }
            });

            refresh.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
                @Override
                public void onRefresh() {
                    // The swipe spinner is hidden at once; the TiktokLoading view shows progress
                    // instead.
                    refresh.setRefreshing(false);
                    getForYou(TiktokApi.mainPage() + "&min_cursor=0", true);
                }
            });

            reloadButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // This can start a request while another is pending, because only the scroll
                    // listener checks onLoading.
                    getForYou(TiktokApi.mainPage() + "&min_cursor=0", true);
                }
            });
        }
    }

    /**
     * Sends one request and handles its reply asynchronously. The refresh flag makes the adapter
     * clear only when a response arrives, so a failed request keeps the items already shown.
     */
    private void getForYou(String url, boolean refresh) {
        tiktokVideoAdapter.setAnimation();
        tiktokLoading.show();
        onLoading = true;
        // The stored cookies go with every feed request.
        Call<String> call = tiktokRetrofit.tiktokCall(url, tiktokConfig.cookies());
        call.enqueue(new Callback<String>() {
            @Override
            public void onResponse(@NonNull Call<String> call, @NonNull Response<String> response) {
                tiktokLoading.hide();
                onLoading = false;
                // Cleared before parsing, so a response without has_more, or one that fails to
                // parse, stops scroll paging.
                loadmore = false;
                if (refresh) {
                    tiktokVideoAdapter.clear();
                }
                try {
                    // A null body adds nothing, but the flags above have already been reset.
                    String body = tiktokRetrofit.body(response);
                    if (body != null) {
                        JSONObject jsonObject = new JSONObject(body);
                        // Only the key's presence is tested; its value is never read here.
                        if (Json.has(jsonObject, "has_more")) {
                            loadmore = true;
                            // The count is read before this response's items are added below. On
                            // the first response the adapter holds 0 items, so a second page is
                            // requested even if this response brings 20. Requests keep chaining
                            // until the count reaches 18.
                            if (tiktokVideoAdapter.getItemCount() < 18) {
                                // This nested call sets onLoading back to true before the current
                                // callback finishes.
                                getForYou(TiktokApi.mainPage() + "&min_cursor=-1", false);
                            }
                        }
                        if (Json.has(jsonObject, "aweme_list")) {
                            JSONArray data = jsonObject.getJSONArray("aweme_list");
                            if (data.length() > 0) {
                                for (int i = 0; i < data.length(); i++) {
                                    JSONObject video = data.getJSONObject(i);
                                    // Entries without aweme_id are skipped; the id is passed to
                                    // the adapter alongside the whole video object.
                                    if (Json.has(video, "aweme_id")) {
                                        String id = video.getString("aweme_id");
                                        tiktokVideoAdapter.add(video, id);
                                    }
                                }
                            }
                        }
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }

            @Override
            public void onFailure(@NonNull Call<String> call, @NonNull Throwable t) {
                tiktokLoading.hide();
                onLoading = false;
                // Scroll paging stays off after a failure until a refresh or reload gets a
                // response with has_more.
                loadmore = false;
            }
        });
    }

    @Override
    public void onBackPressed() {
        // Back only toggles the drawer and never finishes the activity; leaving goes through the
        // drawer's exit entry.
        if (drawerLayout.isDrawerOpen(GravityCompat.START)) {
            drawerLayout.closeDrawers();
        } else {
            drawerLayout.openDrawer(GravityCompat.START);
        }
    }
}
