/*
 * Shows one short video, passed in as a JSON string extra, and plays it on a loop in an ExoPlayer.
 * Around the player it shows the caption, author and music thumbnails, counters, a paged comments
 * panel and favourite, download and info buttons. onCreate sets up the immersive window, the
 * helpers and the player, then hands the extra to parseJson. parseJson drives the rest: it starts
 * playback through checkLocal and setPlayer, loads artwork through getBitmap, fetches comments
 * through getMsg and wires the click listeners. parseJson fills the shared awemeId, caption,
 * previewUri and thumbnailUri fields, which the favourite, download, history and info actions read
 * later. cursor, loadmore and onLoading coordinate comment paging between getMsg and the scroll
 * listener.
 */
package com.belvinex.musical.lytik.tokvideo.downloaderapp.tiktokactivity;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.Intent;
import android.content.res.ColorStateList;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.design.widget.FloatingActionButton;
import android.support.v4.content.ContextCompat;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.app.AppCompatDelegate;
import android.support.v7.graphics.Palette;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.engine.DiskCacheStrategy;
import com.bumptech.glide.request.RequestOptions;
import com.bumptech.glide.request.target.SimpleTarget;
import com.bumptech.glide.request.transition.Transition;
import com.facebook.drawee.view.SimpleDraweeView;
import com.google.android.exoplayer2.DefaultLoadControl;
import com.google.android.exoplayer2.DefaultRenderersFactory;
import com.google.android.exoplayer2.ExoPlaybackException;
import com.google.android.exoplayer2.ExoPlayer;
import com.google.android.exoplayer2.ExoPlayerFactory;
import com.google.android.exoplayer2.LoadControl;
import com.google.android.exoplayer2.PlaybackParameters;
import com.google.android.exoplayer2.Player;
import com.google.android.exoplayer2.SimpleExoPlayer;
import com.google.android.exoplayer2.Timeline;
import com.google.android.exoplayer2.extractor.DefaultExtractorsFactory;
import com.google.android.exoplayer2.source.ExtractorMediaSource;
import com.google.android.exoplayer2.source.MediaSource;
import com.google.android.exoplayer2.source.TrackGroupArray;
import com.google.android.exoplayer2.trackselection.AdaptiveTrackSelection;
import com.google.android.exoplayer2.trackselection.DefaultTrackSelector;
import com.google.android.exoplayer2.trackselection.TrackSelection;
import com.google.android.exoplayer2.trackselection.TrackSelectionArray;
import com.google.android.exoplayer2.trackselection.TrackSelector;
import com.google.android.exoplayer2.ui.SimpleExoPlayerView;
import com.google.android.exoplayer2.upstream.BandwidthMeter;
import com.google.android.exoplayer2.upstream.DataSource;
import com.google.android.exoplayer2.upstream.DataSpec;
import com.google.android.exoplayer2.upstream.DefaultBandwidthMeter;
import com.google.android.exoplayer2.upstream.DefaultHttpDataSourceFactory;
import com.google.android.exoplayer2.upstream.FileDataSource;
import com.google.android.exoplayer2.util.Util;
import com.belvinex.musical.lytik.tokvideo.downloaderapp.R;
import com.belvinex.musical.lytik.tokvideo.downloaderapp.tiktokadapter.TiktokAdapterMsg;
import com.belvinex.musical.lytik.tokvideo.downloaderapp.tiktokapi.TiktokApi;
import com.belvinex.musical.lytik.tokvideo.downloaderapp.tiktokapi.TiktokRetrofit;
import com.belvinex.musical.lytik.tokvideo.downloaderapp.tiktokdb.TiktokDlDB;
import com.belvinex.musical.lytik.tokvideo.downloaderapp.tiktokdb.TiktokFavoriteDB;
import com.belvinex.musical.lytik.tokvideo.downloaderapp.tiktokdb.TiktokHistoryDB;
import com.belvinex.musical.lytik.tokvideo.downloaderapp.tiktokpopup.TiktokDlMenu;
import com.belvinex.musical.lytik.tokvideo.downloaderapp.tiktokpopup.TiktokDlOption;
import com.belvinex.musical.lytik.tokvideo.downloaderapp.tiktokpopup.TiktokOffline;
import com.belvinex.musical.lytik.tokvideo.downloaderapp.tiktokpopup.TiktokQRInfo;
import com.belvinex.musical.lytik.tokvideo.downloaderapp.tiktokpopup.TiktokRateMe;
import com.belvinex.musical.lytik.tokvideo.downloaderapp.tiktokutils.Json;
import com.belvinex.musical.lytik.tokvideo.downloaderapp.tiktokutils.TikTokImage;
import com.belvinex.musical.lytik.tokvideo.downloaderapp.tiktokutils.TiktokAds;
import com.belvinex.musical.lytik.tokvideo.downloaderapp.tiktokutils.TiktokConfig;
import com.belvinex.musical.lytik.tokvideo.downloaderapp.tiktokutils.TiktokDlUtils;
import com.belvinex.musical.lytik.tokvideo.downloaderapp.tiktokutils.TiktokLoading;
import com.belvinex.musical.lytik.tokvideo.downloaderapp.tiktokutils.TiktokUtils;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

public class TiktokViewVideo extends AppCompatActivity {

    static {
        // Runs once, when the class is first loaded and before any instance's onCreate. It turns
        // on AppCompat's setting that lets vector drawables be loaded from resources on older
        // platforms. The setting applies to the whole process, not just this activity.
        AppCompatDelegate.setCompatVectorFromResourcesEnabled(true);
    }

    /**
     * Kept so onWindowFocusChanged can apply the immersive flags again without looking the view up
     * each time.
     */
    private View decorView;

    private Context context;
    private TiktokRetrofit tiktokRetrofit;
    private TiktokAds tiktokAds;
    private TiktokHistoryDB tiktokHistoryDB;
    private TiktokDlDB tiktokDlDB;
    private TiktokDlUtils tiktokDlUtils;

    /**
     * Stays null when the device is offline at onCreate, because the player is only built in the
     * online branch. That is why every lifecycle method and helper that touches it checks for null
     * first.
     */
    private SimpleExoPlayer player;
    private SimpleExoPlayerView simpleExoPlayerView;
    private ImageView thumbnail, buttonInfo;
    private TextView txtCaption, likes, comment, viewer;
    private FloatingActionButton favoriteButton, dlButton;
    /**
     * Stored as a field because the download button listener reads it after parseJson has
     * returned; only entry 0 is checked before the whole array is handed to the menu.
     */
    private JSONArray bit_rate;
    private Resources resources;
    private TiktokLoading tiktokLoading;

    private LinearLayout optionMenu;

    private TiktokFavoriteDB tiktokFavoriteDB;
    /**
     * Set by parseJson and then reused by getMsg, the favourite and history databases, the
     * download dialogs and the local-copy lookup.
     */
    private String awemeId;
    /**
     * caption, thumbnailUri and previewUri start as empty strings, so the isEmpty fallbacks in
     * parseJson work and the database calls get "" instead of null when the JSON lacks a field.
     */
    private String caption = "";
    private String thumbnailUri = "";
    private String previewUri = "";
    private SimpleDraweeView thumbnailUser, thumbnailAlbum;

    private RelativeLayout layout_msg;
    private LinearLayout layoutCount;
    private LinearLayoutManager linearLayoutManager;
    private TiktokAdapterMsg tiktokAdapterMsg;
    /**
     * loadmore becomes true only when the last comments response carried a cursor above zero.
     * onLoading is true while a request is in flight. The scroll listener needs both (loadmore
     * true, onLoading false) before it asks for another page.
     */
    private boolean loadmore = false, onLoading = false;
    /**
     * Offset sent with the next comments request. It is 0 for the first page and is then replaced
     * by whatever cursor the server returns.
     */
    private int cursor = 0;
    private TiktokConfig tiktokConfig;

    @SuppressLint("WrongConstant")
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.tiktok_view_video);

        final Window window = this.getWindow();
        // Keeps the screen awake for as long as this window is shown, so the looping video is not
        // interrupted by the display timeout.
        window.addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        // Lets the window draw under the status and navigation bars, which is why the top bar
        // below has to be pushed down by hand.
        window.setFlags(WindowManager.LayoutParams.FLAG_LAYOUT_NO_LIMITS, WindowManager.LayoutParams.FLAG_LAYOUT_NO_LIMITS);

        decorView = window.getDecorView();
        // Hides the navigation bar from the start; onWindowFocusChanged applies the same flags
        // again later.
        decorView.setSystemUiVisibility(flagUi());

        resources = getResources();

        // push the top bar below the status bar
        LinearLayout layoutTop = findViewById(R.id.layoutTop);
        // Looks up the platform's status bar height by resource name. getIdentifier returns 0 when
        // no such resource exists; in that case no margin is set and layoutTop is not made visible
        // here.
        int resourceId = resources.getIdentifier("status_bar_height", "dimen", "android");
        if (resourceId > 0) {
            int statusBarHeight = resources.getDimensionPixelSize(resourceId);
            // The cast requires layoutTop's parent in the layout to be a RelativeLayout; any other
            // parent makes this throw ClassCastException.
            RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) layoutTop.getLayoutParams();
            params.setMargins(0, statusBarHeight, 0, 0);
            layoutTop.setLayoutParams(params);
            layoutTop.setVisibility(View.VISIBLE);
        }


        // Holds the activity so the anonymous listeners below can pass it where a Context is
        // needed, since inside them this refers to the listener.
        context = this;
        tiktokRetrofit = new TiktokRetrofit(this);
        // The ads helper is created before the online check because onDestroy calls
        // tiktokAds.onDestroy unconditionally, even when the activity opened offline.
        tiktokAds = new TiktokAds(this);
        tiktokConfig = new TiktokConfig(this);
        tiktokHistoryDB = new TiktokHistoryDB(this);
        tiktokDlDB = new TiktokDlDB(this);
        tiktokDlUtils = new TiktokDlUtils(this);
        // The favourites database must exist before parseJson runs, because parseJson checks it
        // immediately to pick the favourite button icon.
        tiktokFavoriteDB = new TiktokFavoriteDB(this);

        LinearLayout adView = findViewById(R.id.adView);

        simpleExoPlayerView = findViewById(R.id.playerView);
        ImageView loading = findViewById(R.id.loading);
        // The loading image is shown and hidden by the player listener according to the buffering
        // state.
        tiktokLoading = new TiktokLoading(loading);

        thumbnail = findViewById(R.id.thumbnail);
        txtCaption = findViewById(R.id.txtCaption);

        ImageView backButton = findViewById(R.id.backButton);

        optionMenu = findViewById(R.id.optionMenu);

        favoriteButton = findViewById(R.id.favoriteButton);
        dlButton = findViewById(R.id.dlButton);

        thumbnailUser = findViewById(R.id.thumbnailUser);
        thumbnailAlbum = findViewById(R.id.thumbnailAlbum);
        likes = findViewById(R.id.likes);
        comment = findViewById(R.id.comment);
        viewer = findViewById(R.id.viewer);
        buttonInfo = findViewById(R.id.buttonInfo);

        layout_msg = findViewById(R.id.layout_msg);
        RecyclerView recyclerView = findViewById(R.id.recyclerView);
        linearLayoutManager = new LinearLayoutManager(this, LinearLayoutManager.VERTICAL, false);
        recyclerView.setLayoutManager(linearLayoutManager);

        // The adapter is fed by getMsg with comments and by getPalette with the muted colour taken
        // from the thumbnail.
        tiktokAdapterMsg = new TiktokAdapterMsg(this);
        recyclerView.setAdapter(tiktokAdapterMsg);

        layoutCount = findViewById(R.id.layoutCount);

        RelativeLayout closeMsg = findViewById(R.id.close_msg);

        // With no connection only the offline popup is shown, and its exit callback closes the
        // screen. No player is created and no JSON is parsed, so player stays null for the rest of
        // the activity's life.
        if (!tiktokRetrofit.online()) {
            new TiktokOffline(this, new TiktokOffline.OfflineListener() {
                @Override
                public void onExit() {
                    finish();
                }
            });
        } else {
            // The interstitial is requested here, up front, so that a later showAds call has an ad
            // available to show.
            tiktokAds.smartBanner(adView);
            tiktokAds.requestInterstitial();


            // The player picks among video tracks adaptively, using a bandwidth estimate, and uses
            // the default buffering and renderer settings.
            BandwidthMeter bandwidthMeter = new DefaultBandwidthMeter();

            TrackSelection.Factory videoTrackSelectionFactory =
                    new AdaptiveTrackSelection.Factory(bandwidthMeter);

            TrackSelector trackSelector =
                    new DefaultTrackSelector(videoTrackSelectionFactory);

            LoadControl loadControl = new DefaultLoadControl();

            player = ExoPlayerFactory.newSimpleInstance(new DefaultRenderersFactory(this), trackSelector, loadControl);
            simpleExoPlayerView.setPlayer(player);

            // The listener must be attached before parseJson, because parseJson prepares and
            // starts the player. Attaching it later would miss the first buffering and ready
            // states that drive the loading indicator.
            playerListener();

            // The extra carries the whole video object as a JSON string; parseJson reads aweme_id,
            // video, desc, author, statistics and music from it.
            String videoJson = getIntent().getStringExtra("json");
            if (videoJson != null) {
                parseJson(videoJson);

            } else {
                // The "1" in the message marks a missing extra, as opposed to the "2" that
                // parseJson uses when the JSON cannot be parsed.
                String error = resources.getString(R.string.tiktok_view_video_failed, "1");
                showInfo(error);
                finish();
            }

            recyclerView.addOnScrollListener(new RecyclerView.OnScrollListener() {
                @Override
                public void onScrolled(RecyclerView recyclerView, int dx, int dy) {
                    // Does nothing beyond the default; paging is decided only when the scroll
                    // state changes.
                    super.onScrolled(recyclerView, dx, dy);
                }

                @Override
                public void onScrollStateChanged(RecyclerView recyclerView, int newState) {
                    int visibleItemCount = linearLayoutManager.getChildCount();
                    int totalItemCount = linearLayoutManager.getItemCount();
                    int pastVisibleItems = linearLayoutManager.findFirstVisibleItemPosition();
                    // Requests the next page once the last visible row is within four rows of the
                    // end. Example: 10 rows visible, first visible at position 30 and 44 rows in
                    // total gives 10 + 30 + 4 = 44 >= 44, so more comments are loaded.
                    if ((visibleItemCount + pastVisibleItems + 4) >= totalItemCount) {
                        // loadmore is false until a response with a positive cursor arrives, and
                        // onLoading prevents a second request while one is still pending.
                        if (loadmore && !onLoading) {
                            getMsg();
                        }
                    }
                }
            });
        }

        // The on-screen back button follows the same rules as onBackPressed.
        backButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {

                // When the comments panel is open, the first press only closes it, and the
                // activity stays.
                if (layout_msg.getVisibility() == View.VISIBLE) {
                    layout_msg.setVisibility(View.GONE);
                } else {
                    // If an interstitial is shown, the press is consumed and the screen stays
                    // open; the user has to press back again after the ad to leave.
                    if (!showAds()) {
                        // The player is stopped and released before finish so the audio stops at
                        // once instead of playing on until onDestroy.
                        finishPlaying();
                        finish();
                        overridePendingTransition(R.anim.fade_in, R.anim.fade_out);
                    }
                }
            }
        });

        closeMsg.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                layout_msg.setVisibility(View.GONE);
            }
        });
    }

    /**
     * Reads the video JSON and fills the screen from it; playback needs aweme_id, video and a
     * non-empty video.play_addr.url_list. Each missing level shows a toast naming what was absent.
     * Only a missing aweme_id or video, or a JSONException such as a non-numeric count, also
     * finishes the activity; the other failures leave the screen open without playback.
     */
    private void parseJson(String result) {
        try {
            JSONObject json_video = new JSONObject(result);
            if (Json.has(json_video, "aweme_id") &&
                    Json.has(json_video, "video")
            ) {

                awemeId = json_video.getString("aweme_id");

                // A video that is already a favourite gets the changed icon straight away, before
                // the user touches the button.
                if (tiktokFavoriteDB.exists(awemeId)) {
                    changeLike();
                }

                JSONObject videoObject = json_video.getJSONObject("video");

                if (Json.has(videoObject, "play_addr")) {

                    JSONObject playaddr = videoObject.getJSONObject("play_addr");

                    if (Json.has(playaddr, "url_list")) {

                        // Collects one "key:value" line per field found, in the order aweme_id,
                        // desc, unique_id, nickname, uid and music title, for the info dialog.
                        // Example: "aweme_id:123\ndesc:hello\n".
                        StringBuilder qrResult = new StringBuilder();
                        qrResult.append("aweme_id:").append(awemeId).append("\n");

                        // Built from awemeId alone and passed, together with the text above, to
                        // the info dialog.
                        String id_url = "snssdk1180://aweme/detail/" + awemeId;

                        JSONArray listUrl = playaddr.getJSONArray("url_list");
                        if (listUrl.length() > 0) {

                            // The option menu is only shown once there is at least one playback
                            // URL.
                            optionMenu.setVisibility(View.VISIBLE);

                            // selectVideo chooses one URL from the list. When it returns null the
                            // player is never prepared, but the rest of the screen is still filled
                            // in.
                            String bestVideo = TiktokUtils.selectVideo(listUrl);
                            if (bestVideo != null) {
                                checkLocal(bestVideo);
                            }

                            // The thumbnail comes from the first URL of origin_cover, or failing
                            // that of cover. If neither gives a URL, thumbnailUri stays "" and
                            // getBitmap does nothing.
                            if (Json.has(videoObject, "origin_cover")) {
                                JSONObject cover = videoObject.getJSONObject("origin_cover");
                                if (Json.has(cover, "url_list")) {
                                    JSONArray url_list = cover.getJSONArray("url_list");
                                    if (url_list.length() > 0) {
                                        thumbnailUri = url_list.getString(0);
                                    }
                                }
                            }

                            if (thumbnailUri.isEmpty()) {
                                if (Json.has(videoObject, "cover")) {
                                    JSONObject cover = videoObject.getJSONObject("cover");
                                    if (Json.has(cover, "url_list")) {
                                        JSONArray url_list = cover.getJSONArray("url_list");
                                        if (url_list.length() > 0) {
                                            thumbnailUri = url_list.getString(0);
                                        }
                                    }
                                }
                            }

                            // Called only after both cover sources have been tried, so that the
                            // fallback URL is used when origin_cover is missing.
                            getBitmap();

                            // previewUri stays "" when there is no dynamic_cover, and that empty
                            // value is what the favourite, history and download calls receive.
                            if (Json.has(videoObject, "dynamic_cover")) {
                                JSONObject cover = videoObject.getJSONObject("dynamic_cover");
                                if (Json.has(cover, "url_list")) {
                                    JSONArray url_list = cover.getJSONArray("url_list");
                                    if (url_list.length() > 0) {
                                        previewUri = url_list.getString(0);
                                    }
                                }
                            }

                            // The caption is desc, else unique_id, else nickname. An empty desc
                            // also falls through, so desc "" with unique_id "abc" gives the
                            // caption "abc".
                            if (Json.has(json_video, "desc")) {
                                String desc = json_video.getString("desc");
                                qrResult.append("desc:").append(desc).append("\n");
                                caption = desc;
                            }

                            if (Json.has(json_video, "author")) {
                                JSONObject author = json_video.getJSONObject("author");

                                if (Json.has(author, "unique_id")) {
                                    String unique_id = author.getString("unique_id");
                                    qrResult.append("unique_id:").append(unique_id).append("\n");
                                    if (caption.isEmpty()) {
                                        caption = unique_id;
                                    }
                                }

                                if (Json.has(author, "nickname")) {
                                    String nickname = author.getString("nickname");
                                    qrResult.append("nickname:").append(nickname).append("\n");
                                    if (caption.isEmpty()) {
                                        caption = nickname;
                                    }
                                }

                                // The avatar is the first URL of avatar_thumb, then avatar_medium,
                                // then avatar_larger; the first non-empty list wins.
                                String imageUri = null;

                                if (Json.has(author, "avatar_thumb")) {
                                    JSONObject object = author.getJSONObject("avatar_thumb");
                                    if (Json.has(object, "url_list")) {
                                        JSONArray url_list = object.getJSONArray("url_list");
                                        if (url_list.length() > 0) {
                                            imageUri = url_list.getString(0);
                                        }
                                    }
                                }

                                if (imageUri == null) {
                                    if (Json.has(author, "avatar_medium")) {
                                        JSONObject object = author.getJSONObject("avatar_medium");
                                        if (Json.has(object, "url_list")) {
                                            JSONArray url_list = object.getJSONArray("url_list");
                                            if (url_list.length() > 0) {
                                                imageUri = url_list.getString(0);
                                            }
                                        }
                                    }
                                }

                                if (imageUri == null) {
                                    if (Json.has(author, "avatar_larger")) {
                                        JSONObject object = author.getJSONObject("avatar_larger");
                                        if (Json.has(object, "url_list")) {
                                            JSONArray url_list = object.getJSONArray("url_list");
                                            if (url_list.length() > 0) {
                                                imageUri = url_list.getString(0);
                                            }
                                        }
                                    }
                                }

                                // With no avatar URL the user thumbnail is neither shown nor
                                // clickable. The uid line is then also left out of the info text,
                                // even when the author has a uid.
                                if (imageUri != null) {

                                    thumbnailUser.setVisibility(View.VISIBLE);
                                    thumbnailUser.setImageURI(imageUri);

                                    if (Json.has(author, "uid")) {
                                        final String uid = author.getString("uid");
                                        qrResult.append("uid:").append(uid).append("\n");
                                        thumbnailUser.setOnClickListener(new View.OnClickListener() {
                                            @Override
                                            public void onClick(View view) {
                                                // The interstitial is attempted, but its result is
                                                // ignored and the user screen opens either way,
                                                // unlike the actions that go through showAds.
                                                tiktokAds.showInterstitial();
                                                Intent intent = new Intent(context, TiktokViewUser.class);
                                                // The author's uid is passed under the "aweme_id"
                                                // key, which is the key TiktokViewUser is started
                                                // with here.
                                                intent.putExtra("aweme_id", uid);
                                                startActivity(intent);
                                                overridePendingTransition(R.anim.fromright, R.anim.toleft);
                                            }
                                        });
                                    }
                                }
                            }

                            // Set even when no source gave a caption, in which case the view is
                            // cleared to "".
                            txtCaption.setText(caption);

                            if (Json.has(json_video, "statistics")) {
                                JSONObject statistics = json_video.getJSONObject("statistics");

                                if (Json.has(statistics, "digg_count")) {
                                    // getInt throws when the value is not a number. That lands in
                                    // the catch at the bottom, which finishes the activity.
                                    int digg_count = statistics.getInt("digg_count");
                                    likes.setText(resources.getString(R.string.tiktok_view_video_likes, TiktokUtils.kilo(digg_count)));
                                }
                                if (Json.has(statistics, "comment_count")) {
                                    int comment_count = statistics.getInt("comment_count");
                                    comment.setText(resources.getString(R.string.tiktok_view_video_comment, TiktokUtils.kilo(comment_count)));
                                    // Comments are only fetched, and the counter only toggles the
                                    // panel, when the count is above zero. This first getMsg call
                                    // sends cursor 0.
                                    if (comment_count > 0) {
                                        getMsg();
                                        layoutCount.setOnClickListener(new View.OnClickListener() {
                                            @Override
                                            public void onClick(View v) {
                                                if (layout_msg.getVisibility() == View.VISIBLE) {
                                                    layout_msg.setVisibility(View.GONE);
                                                } else {
                                                    layout_msg.setVisibility(View.VISIBLE);
                                                }
                                            }
                                        });
                                    }
                                }
                                if (Json.has(statistics, "share_count")) {
                                    int share_count = statistics.getInt("share_count");
                                    viewer.setText(resources.getString(R.string.tiktok_view_video_sharer, TiktokUtils.kilo(share_count)));
                                }
                            }

                            favoriteButton.setOnClickListener(new View.OnClickListener() {
                                @Override
                                public void onClick(View v) {
                                    if (!showAds()) {
                                        // The exists check comes first so that a second tap
                                        // reports the duplicate instead of adding another row. The
                                        // icon changes only after add reports success.
                                        if (tiktokFavoriteDB.exists(awemeId)) {
                                            showInfo(resources.getString(R.string.tiktok_view_video_favorite_exists));
                                        } else if (tiktokFavoriteDB.add(awemeId, caption, previewUri, thumbnailUri)) {
                                            showInfo(resources.getString(R.string.tiktok_view_video_favorite_success));
                                            changeLike();
                                        } else {
                                            showInfo(resources.getString(R.string.tiktok_view_video_favorite_failed));
                                        }
                                    }
                                }
                            });

                            // The album thumbnail is made visible as soon as music has an id_str,
                            // even if no cover URL is found afterwards.
                            if (Json.has(json_video, "music")) {
                                JSONObject music_info = json_video.getJSONObject("music");
                                if (Json.has(music_info, "id_str")) {

                                    thumbnailAlbum.setVisibility(View.VISIBLE);

                                    // The cover is the first URL of cover_thumb, then
                                    // cover_medium, then cover_large, then cover_hd.
                                    String albumUri = null;

                                    if (Json.has(music_info, "cover_thumb")) {
                                        JSONObject object = music_info.getJSONObject("cover_thumb");
                                        if (Json.has(object, "url_list")) {
                                            JSONArray url_list = object.getJSONArray("url_list");
                                            if (url_list.length() > 0) {
                                                albumUri = url_list.getString(0);
                                            }
                                        }
                                    }

                                    if (albumUri == null) {
                                        if (Json.has(music_info, "cover_medium")) {
                                            JSONObject object = music_info.getJSONObject("cover_medium");
                                            if (Json.has(object, "url_list")) {
                                                JSONArray url_list = object.getJSONArray("url_list");
                                                if (url_list.length() > 0) {
                                                    albumUri = url_list.getString(0);
                                                }
                                            }
                                        }
                                    }

                                    if (albumUri == null) {
                                        if (Json.has(music_info, "cover_large")) {
                                            JSONObject object = music_info.getJSONObject("cover_large");
                                            if (Json.has(object, "url_list")) {
                                                JSONArray url_list = object.getJSONArray("url_list");
                                                if (url_list.length() > 0) {
                                                    albumUri = url_list.getString(0);
                                                }
                                            }
                                        }
                                    }

                                    if (albumUri == null) {
                                        if (Json.has(music_info, "cover_hd")) {
                                            JSONObject object = music_info.getJSONObject("cover_hd");
                                            if (Json.has(object, "url_list")) {
                                                JSONArray url_list = object.getJSONArray("url_list");
                                                if (url_list.length() > 0) {
                                                    albumUri = url_list.getString(0);
                                                }
                                            }
                                        }
                                    }

                                    if (albumUri != null) {
                                        thumbnailAlbum.setImageURI(albumUri);
                                        if (Json.has(music_info, "id_str")) {
                                            final String id_str = music_info.getString("id_str");
                                            String music_title = "";
                                            // The title is optional. Without it an empty title is
                                            // passed to the music screen and no music line is
                                            // added to the info text.
                                            if (Json.has(music_info, "title")) {
                                                music_title = music_info.getString("title");
                                                qrResult.append("music:").append(music_title).append("\n");
                                            }
                                            final String finalTitle = music_title;
                                            thumbnailAlbum.setOnClickListener(new View.OnClickListener() {
                                                @Override
                                                public void onClick(View view) {
                                                    tiktokAds.showInterstitial();
                                                    Intent intent = new Intent(context, TiktokViewMusic.class);
                                                    intent.putExtra("music_id", id_str);
                                                    intent.putExtra("title", finalTitle);
                                                    startActivity(intent);
                                                    overridePendingTransition(R.anim.fromright, R.anim.toleft);
                                                }
                                            });
                                        }
                                    }
                                }
                            }

                            // Tracks whether an earlier download source has already wired the
                            // button. The sources are tried in order: bit_rate[0].play_addr, then
                            // download_addr.url_list, then the playback URLs.
                            boolean download = false;

                            // The whole download section depends on tiktokConfig.features(). When
                            // that is false the download button is not made visible here.
                            if (tiktokConfig.features()) {

                                if (Json.has(videoObject, "bit_rate")) {

                                    bit_rate = videoObject.getJSONArray("bit_rate");

                                    if (bit_rate.length() > 0) {

                                        JSONObject brObject = bit_rate.getJSONObject(0);

                                        if (Json.has(brObject, "play_addr")) {

                                            download = true;

                                            dlButton.setVisibility(View.VISIBLE);
                                            dlButton.setOnClickListener(new View.OnClickListener() {
                                                @Override
                                                public void onClick(View v) {
                                                    pauseVideo();
                                                    if (!showAds()) {
                                                        // The menu gets the full bit_rate array, although
                                                        // only its first entry was checked for play_addr.
                                                        new TiktokDlMenu(context, bit_rate, awemeId, caption, previewUri, thumbnailUri, tiktokAds).show();
                                                    }
                                                }
                                            });

                                        }
                                    }
                                }

                                if (!download) {

                                    if (Json.has(videoObject, "download_addr")) {

                                        JSONObject download_addr = videoObject.getJSONObject("download_addr");
                                        if (Json.has(download_addr, "url_list")) {
                                            JSONArray url_list = download_addr.getJSONArray("url_list");
                                            if (url_list.length() > 0) {

                                                // single download entry built from the download urls
                                                JSONObject play_object = new JSONObject();
                                                // The entry nests url_list under play_addr in the
                                                // same way video.play_addr holds it in the incoming
                                                // JSON, with the same fixed bit_rate, gear_name and
                                                // quality_type values as the fallback below.
                                                play_object.put("url_list", url_list);

                                                JSONObject downloadEntry = new JSONObject();
                                                downloadEntry.put("bit_rate", 907600);
                                                downloadEntry.put("gear_name", "normal_720");
                                                downloadEntry.put("quality_type", 10);
                                                downloadEntry.put("play_addr", play_object);


                                                download = true;

                                                dlButton.setVisibility(View.VISIBLE);

                                                dlButton.setOnClickListener(new View.OnClickListener() {
                                                    @Override
                                                    public void onClick(View v) {
                                                        pauseVideo();
                                                        if (!showAds()) {
                                                            // downloadEntry is captured by the listener, so the
                                                            // dialog gets this one prebuilt object on every tap.
                                                            new TiktokDlOption(context, downloadEntry, awemeId, caption, previewUri, thumbnailUri, tiktokAds).show();
                                                        }
                                                    }
                                                });

                                            }
                                        }
                                    }
                                }

                                // Reached when neither bit_rate nor download_addr gave a source.
                                // listUrl is known to be non-empty at this point, so the button is
                                // always wired here.
                                if (!download) {

                                    // fall back to the play urls as the download entry
                                    JSONObject play_object = new JSONObject();
                                    play_object.put("url_list", listUrl);

                                    JSONObject downloadEntry = new JSONObject();
                                    downloadEntry.put("bit_rate", 907600);
                                    downloadEntry.put("gear_name", "normal_720");
                                    downloadEntry.put("quality_type", 10);
                                    downloadEntry.put("play_addr", play_object);

                                    dlButton.setVisibility(View.VISIBLE);

                                    dlButton.setOnClickListener(new View.OnClickListener() {
                                        @Override
                                        public void onClick(View v) {
                                            pauseVideo();
                                            if (!showAds()) {
                                                new TiktokDlOption(context, downloadEntry, awemeId, caption, previewUri, thumbnailUri, tiktokAds).show();
                                            }
                                        }
                                    });
                                }
                            }

                            new TiktokRateMe(this);

                            // Recorded on every successful open, after caption, previewUri and
                            // thumbnailUri are final, so the history row carries the same values
                            // as a favourite would.
                            tiktokHistoryDB.add(awemeId, caption, previewUri, thumbnailUri);

                            // The text is frozen here so the listener sees every line gathered
                            // above, including the music title.
                            final String finalQrResult = qrResult.toString();

                            buttonInfo.setOnClickListener(new View.OnClickListener() {
                                @Override
                                public void onClick(View view) {
                                    pauseVideo();
                                    if (!showAds()) {
                                        // Both the collected text and id_url go to the info
                                        // dialog; playback is paused first in both cases, even if
                                        // an ad is shown.
                                        new TiktokQRInfo(context, finalQrResult, id_url).show();
                                    }
                                }
                            });

                        } else {
                            String error = resources.getString(R.string.tiktok_view_video_failed, "url_list lenght 0");
                            showInfo(error);
                        }

                    } else {
                        String error = resources.getString(R.string.tiktok_view_video_failed, "url_list not found");
                        showInfo(error);
                    }
                } else {
                    String error = resources.getString(R.string.tiktok_view_video_failed, "play_addr not found");
                    showInfo(error);
                }
            } else {
                String error = resources.getString(R.string.tiktok_view_video_failed, "aweme_id or video not found");
                showInfo(error);
                // Without aweme_id or video nothing on the screen can be filled in, so the
                // activity closes after the toast.
                finish();
            }
        } catch (JSONException e) {
            e.printStackTrace();
            String error = resources.getString(R.string.tiktok_view_video_failed, "2");
            showInfo(error);
            finish();
        }
    }

    /**
     * Fetches one page of comments for awemeId, starting at cursor. Example: cursor 20 gives a URL
     * with "&cursor=20&" between the id and the default request parameters.
     */
    private void getMsg() {
        // Set before the request is queued so that scroll events arriving meanwhile do not start a
        // second request.
        onLoading = true;
        String url = TiktokApi.msg() + awemeId + "&cursor=" + cursor + "&" + TiktokApi.defaultRequest(this);

        tiktokRetrofit.tiktokCall(url, tiktokConfig.cookies()).enqueue(new Callback<String>() {
            @Override
            public void onResponse(@NonNull Call<String> call, @NonNull Response<String> response) {
                onLoading = false;
                // Cleared before parsing, so a response with no cursor, a cursor of 0, a null body
                // or bad JSON ends paging.
                loadmore = false;
                try {
                    String result = tiktokRetrofit.body(response);
                    if (result != null) {
                        JSONObject object = new JSONObject(result);
                        if (Json.has(object, "cursor")) {
                            // The server's cursor replaces the local one, so the next request
                            // continues from where this page stopped.
                            cursor = object.getInt("cursor");
                            if (cursor > 0) {
                                loadmore = true;
                            }
                        }

                        if (Json.has(object, "comments")) {
                            JSONArray array = object.getJSONArray("comments");
                            if (array.length() > 0) {
                                for (int i = 0; i < array.length(); i++) {
                                    JSONObject comment = array.getJSONObject(i);
                                    // Comments without a cid are skipped; the adapter receives
                                    // each remaining comment together with its cid.
                                    if (Json.has(comment, "cid")) {
                                        String cid = comment.getString("cid");
                                        tiktokAdapterMsg.add(comment, cid);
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
                // loadmore keeps its old value, so after a failure the next scroll near the end
                // retries with the same cursor.
                onLoading = false;
            }
        });
    }

    /**
     * Sets the icon that marks the video as a favourite. Nothing in this class changes it back.
     */
    private void changeLike() {
        favoriteButton.setImageResource(R.drawable.ic_favorite_border_fab);
    }

    private void checkLocal(String bestVideo) {
        // prefer the downloaded copy when one exists
        String downloadId = tiktokDlDB.dlid(awemeId);
        if (downloadId != null) {
            String path = tiktokDlUtils.path(downloadId);
            if (path != null) {
                bestVideo = path;
            }
        }
        setPlayer(bestVideo);
    }

    private void getBitmap() {

        if (!thumbnailUri.isEmpty()) {

            try {

                // Caching both the source and the decoded bitmap on disk means reopening the same
                // video reuses the thumbnail without downloading it again.
                RequestOptions options = new RequestOptions()
                        .diskCacheStrategy(DiskCacheStrategy.ALL);

                Glide.with(this)
                        .asBitmap()
                        .load(thumbnailUri)
                        .apply(options)
                        .into(new SimpleTarget<Bitmap>() {
                            @Override
                            public void onResourceReady(@NonNull Bitmap resource, @Nullable Transition<? super Bitmap> transition) {
                                setThumbnail(resource);
                            }
                        });


            } catch (IllegalArgumentException e) {
                e.printStackTrace();
            }
        }

    }

    private void setThumbnail(Bitmap resource) {
        // The bitmap becomes the player view's default artwork.
        simpleExoPlayerView.setDefaultArtwork(resource);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            // On older versions the palette is never generated, so the comment adapter gets no
            // colour and the buttons keep their tint.
            getPalette(resource);
        }
        // The blurred copy fills the background image; if blur returns null, the background is
        // left unchanged.
        Bitmap bitmap = TikTokImage.blur(context, resource);
        if (bitmap != null) {
            thumbnail.setImageBitmap(bitmap);
        }
    }

    private void getPalette(Bitmap bitmap) {

        // Runs asynchronously; the colours are applied in the callback, after this method has
        // returned.
        Palette.from(bitmap).generate(new Palette.PaletteAsyncListener() {
            @SuppressLint("NewApi")
            @Override
            public void onGenerated(@NonNull Palette palette) {

                // Black is the fallback when the palette finds no muted swatch.
                int mutedColor = palette.getMutedColor(ContextCompat.getColor(context, android.R.color.black));

                tiktokAdapterMsg.setMute(mutedColor);

                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                    favoriteButton.setBackgroundTintList(ColorStateList.valueOf(mutedColor));
                    dlButton.setBackgroundTintList(ColorStateList.valueOf(mutedColor));
                }
            }
        });

    }

    private void setPlayer(String uri) {

        MediaSource videoSource;

        boolean offline = false;

        if (uri.startsWith("file://") || uri.startsWith("content://")) {
            offline = true;
        }

        Uri videoUri = Uri.parse(uri);

        if (offline) {

            try {
                final DataSpec dataSpec = new DataSpec(videoUri);
                final FileDataSource fileDataSource = new FileDataSource();
                // The file is opened and closed here so a missing file turns up as
                // FileDataSourceException before prepare. The factory hands back this one instance
                // on every call, and the player opens it again.
                fileDataSource.open(dataSpec);
                fileDataSource.close();

                DataSource.Factory factory = new DataSource.Factory() {
                    @Override
                    public DataSource createDataSource() {
                        return fileDataSource;
                    }
                };

                DefaultExtractorsFactory extractorsFactory = new DefaultExtractorsFactory();

                // No event handler or listener is given, so load errors reach only the player and
                // are not reported here.
                videoSource = new ExtractorMediaSource(videoUri, factory, extractorsFactory, null, null);

            } catch (FileDataSource.FileDataSourceException e) {
                e.printStackTrace();
                // The player is not prepared without a source.
                showInfo(resources.getString(R.string.tiktok_open_video_failed, uri));
                // The early return also skips setPlayWhenReady, so nothing plays and the loading
                // indicator is never triggered.
                return;
            }

        } else {
            DefaultBandwidthMeter bandwidthMeter = new DefaultBandwidthMeter();
            // Connect and read timeouts are each 50 * 1000 = 50,000 ms, and redirects between http
            // and https are followed.
            DataSource.Factory dataSourceFactory = new DefaultHttpDataSourceFactory(Util.getUserAgent(this, "Android"), bandwidthMeter, 50 * 1000, 50 * 1000, true);
            DefaultExtractorsFactory extractorsFactory = new DefaultExtractorsFactory();

            videoSource = new ExtractorMediaSource(videoUri, dataSourceFactory, extractorsFactory, null, null);
        }

        // Preparing and then setting playWhenReady starts playback as soon as enough has buffered.
        player.prepare(videoSource);
        player.setPlayWhenReady(true);
    }

    private void playerListener() {
        // Only state changes are acted on; errors, timeline, track and parameter changes are
        // ignored, so a playback error shows no message.
        player.addListener(new Player.EventListener() {
            @Override
            public void onTimelineChanged(Timeline timeline, Object manifest) {

            }

            @Override
            public void onTracksChanged(TrackGroupArray trackGroups, TrackSelectionArray trackSelections) {

            }

            @Override
            public void onLoadingChanged(boolean isLoading) {

            }

            @Override
            public void onPlayerStateChanged(boolean playWhenReady, int playbackState) {
                switch (playbackState) {
                    case ExoPlayer.STATE_ENDED:
                        // loop the video
                        player.seekTo(0);
                        break;

                    case ExoPlayer.STATE_BUFFERING:
                        // Buffering shows the loading image and reaching READY hides it. IDLE and
                        // ENDED leave it as it was.
                        tiktokLoading.show();
                        break;

                    case ExoPlayer.STATE_READY:
                        tiktokLoading.hide();
                        break;

                    default:
                        break;
                }
            }

            @Override
            public void onRepeatModeChanged(int repeatMode) {

            }

            @Override
            public void onPlayerError(ExoPlaybackException error) {

            }

            @Override
            public void onPositionDiscontinuity() {

            }

            @Override
            public void onPlaybackParametersChanged(PlaybackParameters playbackParameters) {

            }
        });
    }

    @Override
    public void onWindowFocusChanged(boolean hasFocus) {
        super.onWindowFocusChanged(hasFocus);
        // Another window taking focus, such as a dialog opened here, can clear the hide-navigation
        // flags, so they are applied again whenever focus returns.
        if (hasFocus) {
            decorView.setSystemUiVisibility(flagUi());
        }
    }

    /**
     * Called on the back paths that finish the activity; onDestroy releases the player on every
     * other way out.
     */
    private void finishPlaying() {
        // player is null when the activity opened offline, and then there is nothing to stop.
        if (player != null) {
            player.setPlayWhenReady(false);
            player.stop();
            player.release();
        }
    }

    /**
     * Only pauses; the player keeps its media. Apart from setPlayer, nothing in this class sets
     * playWhenReady back to true.
     */
    private void pauseVideo() {
        if (player != null) {
            player.setPlayWhenReady(false);
        }
    }

    /**
     * Pauses when the activity leaves the foreground. onResume does not restart playback, so the
     * video stays paused on return.
     */
    @Override
    public void onPause() {
        super.onPause();
        if (player != null) {
            player.setPlayWhenReady(false);
        }
    }

    @Override
    public void onDestroy() {
        // The ads helper is cleaned up first; the player is released whenever it was created,
        // whatever way the activity is closing.
        tiktokAds.onDestroy();
        if (player != null) {
            player.release();
        }
        super.onDestroy();
    }


    /**
     * Returns true when an interstitial was shown, pausing the player first; callers treat true as
     * "the action is used up by the ad" and skip their own work.
     */
    private boolean showAds() {

        if (tiktokAds.showInterstitial()) {
            if (player != null) {
                player.setPlayWhenReady(false);
            }

            return true;
        }

        return false;
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    @Override
    public void onBackPressed() {

        // super.onBackPressed is never called; closing is done by hand so the player is released
        // and the fade animation is used.
        if (layout_msg.getVisibility() == View.VISIBLE) {
            layout_msg.setVisibility(View.GONE);
        } else {
            if (!showAds()) {
                finishPlaying();
                finish();
                overridePendingTransition(R.anim.fade_in, R.anim.fade_out);
            }
        }
    }

    private void showInfo(String info) {
        // Used for every error and favourite message on this screen; each shows as a short toast.
        Toast.makeText(this, info, Toast.LENGTH_SHORT).show();
    }

    private int flagUi() {
        // Hides the navigation bar and lays the content out beneath it. The sticky immersive flag
        // lets a swipe show the bars briefly, after which they hide again by themselves.
        return View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION
                | View.SYSTEM_UI_FLAG_HIDE_NAVIGATION
                | View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY;
    }


}
