/*
 * Shows one user's profile screen. onCreate checks connectivity and reads the "aweme_id" extra as
 * the user id, then getUserInfo fetches the profile JSON asynchronously. Its response handler
 * fills the header views, builds the shareQr text used by the QR popup, calls getLocation for a
 * second request when the profile has no location, and finally calls setTab to build the video
 * pages. The chosen avatar URL feeds getBitmap, which loads it into the round image and, through
 * Glide, into setThumbnail for the blurred background and the Palette-derived bar colors. The
 * fields uid, short_id, avatar, displayName and userLoc are written by these callbacks and read
 * later by the click listeners.
 */
package com.belvinex.musical.lytik.tokvideo.downloaderapp.tiktokactivity;

import android.content.Context;
import android.content.res.Resources;
import android.content.res.TypedArray;
import android.graphics.Bitmap;
import android.os.Build;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.design.widget.AppBarLayout;
import android.support.design.widget.CollapsingToolbarLayout;
import android.support.design.widget.TabLayout;
import android.support.v4.app.Fragment;
import android.support.v4.content.ContextCompat;
import android.support.v4.view.ViewPager;
import android.support.v7.graphics.Palette;
import android.util.DisplayMetrics;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.webkit.WebView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.engine.DiskCacheStrategy;
import com.bumptech.glide.request.RequestOptions;
import com.bumptech.glide.request.target.SimpleTarget;
import com.bumptech.glide.request.transition.Transition;
import com.facebook.drawee.view.SimpleDraweeView;
import com.belvinex.musical.lytik.tokvideo.downloaderapp.R;
import com.belvinex.musical.lytik.tokvideo.downloaderapp.tiktokadapter.TiktokPageAdapter;
import com.belvinex.musical.lytik.tokvideo.downloaderapp.tiktokapi.TiktokApi;
import com.belvinex.musical.lytik.tokvideo.downloaderapp.tiktokapi.TiktokRetrofit;
import com.belvinex.musical.lytik.tokvideo.downloaderapp.tiktokdb.TiktokUserDB;
import com.belvinex.musical.lytik.tokvideo.downloaderapp.tiktokpopup.TiktokOffline;
import com.belvinex.musical.lytik.tokvideo.downloaderapp.tiktokpopup.TiktokQRInfo;
import com.belvinex.musical.lytik.tokvideo.downloaderapp.tiktokutils.Json;
import com.belvinex.musical.lytik.tokvideo.downloaderapp.tiktokutils.TikTokImage;
import com.belvinex.musical.lytik.tokvideo.downloaderapp.tiktokutils.TiktokConfig;
import com.belvinex.musical.lytik.tokvideo.downloaderapp.tiktokutils.TiktokLoading;
import com.belvinex.musical.lytik.tokvideo.downloaderapp.tiktokutils.TiktokMyAds;
import com.belvinex.musical.lytik.tokvideo.downloaderapp.tiktokutils.TiktokUtils;

import java.util.ArrayList;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

/**
 * Inherits the tiktokAds field and the setDark and exit methods that are used below.
 */
public class TiktokViewUser extends TiktokHeader {

    private Context context;
    private Resources resources;
    /**
     * Taken from the launching intent's "aweme_id" extra. It is used in the info request, in the
     * share-page request and as the "id" argument of every tab fragment.
     */
    private String userId;
    /**
     * Both stay null until the profile response contains the matching key. The add-user button
     * needs them both to be non-null.
     */
    private String short_id = null;
    private String uid = null;
    private String avatar;
    /**
     * Empty until a location arrives, either from the profile JSON or from getLocation. If the
     * user is added before either one sets it, tiktokUserDB.add receives this empty value.
     */
    private String userLoc = "";
    private String displayName;
    /**
     * Profile deep-link string built from uid and handed to TiktokQRInfo along with the shareQr
     * text. It stays null when the response has no uid.
     */
    private String dataIntent;

    private TiktokConfig tiktokConfig;
    private TiktokRetrofit tiktokRetrofit;
    private TiktokUserDB tiktokUserDB;

    private ImageView imageBackground;
    private ImageView thumbnail;
    private SimpleDraweeView thumbnailUser;
    private ImageView addUser;

    private TextView title;
    private TextView subtitle;
    private TextView shortId;
    private TextView location;
    private TextView likes;
    private TextView followers;
    private TextView following;
    private TextView bday;

    private ViewPager viewPager;
    private TabLayout tabLayout;

    private TiktokLoading tiktokLoading;
    private AppBarLayout appbarLayout;
    private CollapsingToolbarLayout collapsingToolbarLayout;

    /**
     * Newline-separated "key:value" lines for the QR popup. A new builder is created for each
     * profile response, which appends to it, and getLocation may append to it later.
     */
    private StringBuilder shareQr;

    private LinearLayout layout_bday;
    private WebView myAds;

    /**
     * Muted Palette color for the tab strip and system bars, -1 until the palette is generated.
     * The offset listener that reads it is registered only after it is set.
     */
    private int muted = -1;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.tiktok_view_user);
        setDark();
        context = this;

        DisplayMetrics metrics = new DisplayMetrics();
        getWindowManager().getDefaultDisplay().getMetrics(metrics);

        resources = getResources();
        tiktokRetrofit = new TiktokRetrofit(this);
        tiktokConfig = new TiktokConfig(this);
        tiktokUserDB = new TiktokUserDB(this);

        appbarLayout = findViewById(R.id.appbarLayout);
        // Expands the app bar without animation, so the header starts fully open.
        appbarLayout.setExpanded(true, false);
        collapsingToolbarLayout = findViewById(R.id.collapsingToolbarLayout);
        collapsingToolbarLayout.setTitleEnabled(true);
        // A single space keeps the collapsing title blank until the offset listener swaps in
        // displayName.
        collapsingToolbarLayout.setTitle(" ");
        thumbnail = findViewById(R.id.thumbnail);
        LinearLayout layout = findViewById(R.id.adView);
        ImageView loading = findViewById(R.id.loading);
        tiktokLoading = new TiktokLoading(loading);

        imageBackground = findViewById(R.id.imageBackground);
        thumbnailUser= findViewById(R.id.thumbnailUser);
        title = findViewById(R.id.title);
        subtitle = findViewById(R.id.subtitle);
        viewPager = findViewById(R.id.viewPager);
        tabLayout = findViewById(R.id.tabLayout);
        shortId = findViewById(R.id.shortId);
        location = findViewById(R.id.location);
        likes = findViewById(R.id.likes);
        followers = findViewById(R.id.followers);
        following = findViewById(R.id.following);
        addUser = findViewById(R.id.addUser);
        layout_bday = findViewById(R.id.layout_bday);
        bday = findViewById(R.id.bday);
        myAds = findViewById(R.id.myAds);

        // When offline, only the TiktokOffline dialog is shown, and its onExit callback leaves
        // through exit(). In that case no ads are loaded and no request is sent.
        if (!tiktokRetrofit.online()) {
            new TiktokOffline(this, new TiktokOffline.OfflineListener() {
                @Override
                public void onExit() {
                    TiktokViewUser.this.exit();
                }
            });
        } else {
            tiktokAds.smartBanner(layout);
            tiktokAds.requestInterstitial();

            userId = getIntent().getStringExtra("aweme_id");
            // A missing or empty id ends the screen at once, showing the failure text formatted
            // with an empty argument.
            if (userId == null || userId.isEmpty()) {
                showInfo(resources.getString(R.string.tiktok_view_user_failed, ""));
                finish();
            } else {
                getUserInfo();
            }
        }
    }

    /**
     * Builds the request from TiktokApi.userInfo(), userId and the default query, then sends it
     * with the stored cookies. A null body or a reply without a "user" object shows the failure
     * toast with userId and finishes the activity. A network failure does the same in onFailure.
     */
    private void getUserInfo() {
        // userId is concatenated without URL encoding.
        String request = TiktokApi.userInfo() + userId + "&" + TiktokApi.defaultRequest(this);

        // The spinner is shown before the call is enqueued, and both callbacks hide it first.
        tiktokLoading.show();
        tiktokRetrofit.tiktokCall(request, tiktokConfig.cookies()).enqueue(new Callback<String>() {
            @Override
            public void onResponse(@NonNull Call<String> call, @NonNull Response<String> response) {
                tiktokLoading.hide();

                boolean failed = true;

                try {
                    String resp = tiktokRetrofit.body(response);
                    if (resp != null) {
                        JSONObject respJS = new JSONObject(resp);
                        if (Json.has(respJS, "user")) {
                            JSONObject userJS = respJS.getJSONObject("user");

                            // The avatar is the first url_list entry of avatar_thumb, else of
                            // avatar_medium, else of avatar_larger. Each later block runs only
                            // while avatar is still null. Example: if avatar_thumb has an empty
                            // url_list and avatar_medium lists two URLs, the first of those two is
                            // used.
                            if (Json.has(userJS, "avatar_thumb")) {
                                JSONObject thumbJS = userJS.getJSONObject("avatar_thumb");
                                if (Json.has(thumbJS, "url_list")) {
                                    JSONArray urlJS = thumbJS.getJSONArray("url_list");
                                    if (urlJS.length() > 0) {
                                        avatar = urlJS.getString(0);
                                    }
                                }
                            }
                            if (avatar == null && Json.has(userJS, "avatar_medium")) {
                                JSONObject thumbJS = userJS.getJSONObject("avatar_medium");
                                if (Json.has(thumbJS, "url_list")) {
                                    JSONArray urlJS = thumbJS.getJSONArray("url_list");
                                    if (urlJS.length() > 0) {
                                        avatar = urlJS.getString(0);
                                    }
                                }
                            }
                            if (avatar == null && Json.has(userJS, "avatar_larger")) {
                                JSONObject thumbJS = userJS.getJSONObject("avatar_larger");
                                if (Json.has(thumbJS, "url_list")) {
                                    JSONArray urlJS = thumbJS.getJSONArray("url_list");
                                    if (urlJS.length() > 0) {
                                        avatar = urlJS.getString(0);
                                    }
                                }
                            }

                            // Starts the image loads before the text fields are read. It does
                            // nothing when none of the three avatar keys gave a URL.
                            getBitmap();

                            String nick;

                            shareQr = new StringBuilder();

                            // The birthday row is made visible only when the key exists. Otherwise
                            // its visibility stays as the layout sets it.
                            if (Json.has(userJS, "birthday")) {
                                layout_bday.setVisibility(View.VISIBLE);
                                bday.setText(userJS.getString("birthday"));
                            }

                            // The short id label, and its tap that opens the QR popup, are set up
                            // only when the response has short_id.
                            if (Json.has(userJS, "short_id")) {
                                short_id = userJS.getString("short_id");
                                shortId.setText(resources.getString(R.string.tiktok_view_user_id, short_id));

                                shareQr.append("short_id:").append(short_id).append("\n");

                                // shareQr and dataIntent are read at click time, not now. Lines
                                // appended later, such as the fetched location, are included.
                                // dataIntent stays null when the response has no uid.
                                shortId.setOnClickListener(new View.OnClickListener() {
                                    @Override
                                    public void onClick(View view) {
                                        tiktokAds.showInterstitial();
                                        String qrInfo = shareQr.toString();
                                        new TiktokQRInfo(context, qrInfo, dataIntent).show();
                                    }
                                });
                            }
                            // displayName prefers nickname, then unique_id, then uid, and each
                            // later key fills it only if it is still null. Example: a response
                            // with unique_id and uid but no nickname shows unique_id as the title.
                            // The shareQr lines follow this key order after the short_id line.
                            if (Json.has(userJS, "nickname")) {
                                nick = userJS.getString("nickname");
                                displayName = nick;

                                shareQr.append("nickname:").append(nick).append("\n");
                            }
                            if (Json.has(userJS, "unique_id")) {
                                nick = userJS.getString("unique_id");

                                shareQr.append("unique_id:").append(nick).append("\n");

                                if (displayName == null) {
                                    displayName = nick;
                                }
                            }
                            // uid also produces the share "url:" line and the dataIntent deep link
                            // for the QR popup.
                            if (Json.has(userJS, "uid")) {
                                uid = userJS.getString("uid");

                                shareQr.append("uid:").append(uid).append("\n");
                                shareQr.append("url:").append("https://www.tiktokv.com/share/user/" + uid).append("\n");

                                dataIntent = "snssdk1180://user/profile/" + uid;

                                if (displayName == null) {
                                    displayName = uid;
                                }
                            }

                            // After this fallback displayName is never null, so the later add-user
                            // check effectively depends on uid, short_id and avatar only.
                            if (displayName == null) {
                                displayName = " ";
                            }

                            title.setText(displayName);

                            if (Json.has(userJS, "signature")) {
                                subtitle.setText(userJS.getString("signature"));
                            }

                            // Without a location key, a second request fetches the location. Its
                            // result arrives after this handler returns, so its line lands after
                            // every line added here.
                            if (Json.has(userJS, "location")) {
                                userLoc = userJS.getString("location");
                                // Replace the Chinese name of Indonesia with the English one
                                userLoc = userLoc.replace("印度尼西亚", "Indonesia");
                                location.setText(userLoc);

                                shareQr.append("location:").append(userLoc).append("\n");
                            } else {
                                getLocation();
                            }

                            // Each count row is updated only when its key is present. A missing
                            // key leaves the text the layout provides.
                            if (Json.has(userJS, "total_favorited")) {
                                likes.setText(resources.getString(R.string.tiktok_view_user_like, TiktokUtils.kilo(userJS.getInt("total_favorited"))));
                            }

                            if (Json.has(userJS, "follower_count")) {
                                followers.setText(resources.getString(R.string.tiktok_view_user_followers, TiktokUtils.kilo(userJS.getInt("follower_count"))));
                            }

                            if (Json.has(userJS, "following_count")) {
                                following.setText(resources.getString(R.string.tiktok_view_user_following, TiktokUtils.kilo(userJS.getInt("following_count"))));
                            }

                            // The add button is shown only when uid, short_id and avatar are known
                            // and the uid is not already stored. The click handler checks the
                            // database again at click time. It then stores uid, displayName,
                            // avatar, short_id and the current userLoc, and hides the button only
                            // when the add succeeds.
                            if (uid != null && short_id != null && avatar != null && displayName != null &&
                                    !tiktokUserDB.exists(uid)) {
                                addUser.setVisibility(View.VISIBLE);
                                addUser.setOnClickListener(new View.OnClickListener() {
                                    @Override
                                    public void onClick(View view) {
                                        tiktokAds.showInterstitial();
                                        if (tiktokUserDB.exists(uid)) {
                                            showInfo(resources.getString(R.string.tiktok_view_user_add_exists));
                                        } else {
                                            boolean result = tiktokUserDB.add(uid, displayName, avatar, short_id, userLoc);
                                            if (result) {
                                                showInfo(resources.getString(R.string.tiktok_view_user_add_success));
                                                addUser.setVisibility(View.GONE);
                                            } else {
                                                showInfo(resources.getString(R.string.tiktok_view_user_add_failed));
                                            }
                                        }
                                    }
                                });
                            }

                            // The TiktokMyAds content is loaded into the myAds WebView only when
                            // tiktokConfig.features() is true.
                            if (tiktokConfig.features()) {
                                new TiktokMyAds(context, myAds);
                            }

                            // Tabs are built only after a "user" object was parsed, so a failed
                            // lookup never creates fragments.
                            setTab();

                            // Reached only when the "user" key existed. Every other path through
                            // this handler leaves failed true and ends the screen.
                            failed = false;
                        }
                    }
                    if (failed) {
                        showInfo(resources.getString(R.string.tiktok_view_user_failed, userId));
                        finish();
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }

            @Override
            public void onFailure(@NonNull Call<String> call, @NonNull Throwable t) {
                tiktokLoading.hide();
                // A transport failure ends the screen the same way as an unusable reply.
                showInfo(resources.getString(R.string.tiktok_view_user_failed, userId));
                finish();
            }
        });
    }

    /**
     * Requests TiktokApi.shareUser() plus userId and takes the text of the first span with class
     * "location". The match is non-greedy, so in <span class="location">X</span><span
     * class="location">Y</span> the group is just X. A null body, no match or a network failure
     * leaves the location unchanged. Because this is only called after shareQr is created, the
     * append below has a builder to write to.
     */
    private void getLocation() {
        String request = TiktokApi.shareUser() + userId;
        tiktokRetrofit.tiktokCall(request, tiktokConfig.cookies()).enqueue(new Callback<String>() {
            @Override
            public void onResponse(@NonNull Call<String> call, @NonNull Response<String> response) {
                String resp = tiktokRetrofit.body(response);

                if (resp != null) {
                    Pattern pattern = Pattern.compile("<span class=\"location\">(.*?)</span>");
                    Matcher matcher = pattern.matcher(resp);
                    if (matcher.find()) {
                        String location = matcher.group(1);
                        if (location != null) {
                            userLoc = location;
                            TiktokViewUser.this.location.setText(userLoc);
                            shareQr.append("location:").append(userLoc).append("\n");
                        }
                    }
                }
            }

            @Override
            public void onFailure(@NonNull Call<String> call, @NonNull Throwable t) {

            }
        });
    }

    /**
     * Builds one TiktokFragmentVideo per icon in R.array.user_tab and links the pager and tabs
     * both ways. Page swipes update the selected tab through TabLayoutOnPageChangeListener, and
     * tab taps move the pager in onTabSelected.
     */
    private void setTab() {
        ArrayList<Fragment> fragmentList = new ArrayList<>();

        TypedArray tabIcons = resources.obtainTypedArray(R.array.user_tab);

        // One tab and one fragment per entry in R.array.user_tab. Index 0 gets the user's videos,
        // index 1 the videos they liked, and any further entry keeps type 0.
        for (int i = 0; i < tabIcons.length(); i++) {
            Bundle bundle = new Bundle();

            int type = 0;
            switch (i) {
                case 0:
                    type = TiktokUtils.USER_VIDEO;
                    break;

                case 1:
                    type = TiktokUtils.USER_LIKE_VIDEO;
                    break;
            }

            bundle.putInt("type", type);
            // Every fragment gets the same user id. Only the "type" argument tells the tabs apart.
            bundle.putString("id",userId);

            TiktokFragmentVideo fragmentVideo = new TiktokFragmentVideo();
            // Each fragment shares the activity's tiktokAds instance.
            fragmentVideo.setTiktokAds(tiktokAds);
            fragmentVideo.setArguments(bundle);

            fragmentList.add(fragmentVideo);

            // getResourceId returns -1 for an entry that is not a resource reference.
            tabLayout.addTab(tabLayout.newTab().setIcon(tabIcons.getResourceId(i, -1)));
        }
        // The TypedArray is released only after the loop, because reading from a recycled
        // TypedArray is not allowed.
        tabIcons.recycle();

        TiktokPageAdapter pageAdapter = new TiktokPageAdapter(getSupportFragmentManager(), fragmentList);
        viewPager.setAdapter(pageAdapter);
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

    /**
     * A null or empty avatar skips both image loads, so the background and bar colors keep their
     * layout defaults.
     */
    private void getBitmap() {
        if (avatar != null && !avatar.isEmpty()) {
            // The SimpleDraweeView loads the URI on its own. The separate Glide load below is what
            // supplies a Bitmap for blurring and Palette.
            thumbnailUser.setImageURI(avatar);
            getBitmapGlide();
        }
    }

    private void getBitmapGlide() {
        try {
            // DiskCacheStrategy.ALL caches both the source data and the decoded result on disk.
            RequestOptions options = new RequestOptions().diskCacheStrategy(DiskCacheStrategy.ALL);
            Glide.with(this).asBitmap().load(avatar).apply(options).into(new SimpleTarget<Bitmap>() {
                @Override
                public void onResourceReady(@NonNull Bitmap resource, Transition<? super Bitmap> transition) {
                    setThumbnail(resource);
                }
            });
        } catch (IllegalArgumentException e) {
            e.printStackTrace();
        }
    }

    /**
     * The blurred copy fills both the collapsing thumbnail and the background. The unblurred
     * bitmap goes to Palette, which generates its colors asynchronously.
     */
    private void setThumbnail(final Bitmap bitmap) {
        final Bitmap thumbnailBlur = TikTokImage.blur(this, bitmap);
        thumbnail.setImageBitmap(thumbnailBlur);
        imageBackground.setImageBitmap(thumbnailBlur);

        Palette.from(bitmap).generate(new Palette.PaletteAsyncListener() {
            @Override
            public void onGenerated(@NonNull Palette palette) {
                // Black is the fallback when the palette has no muted swatch.
                int defaultColor = ContextCompat.getColor(context, android.R.color.black);
                muted = palette.getMutedColor(defaultColor);
                tabLayout.setBackgroundColor(muted);

                // Setting the status and navigation bar colors is only available from Lollipop on.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                    getWindow().setStatusBarColor(muted);
                    getWindow().setNavigationBarColor(muted);
                }
                collapsingToolbarLayout.setTitle(" ");
                // Registered inside the palette callback, so the bar-color switching below starts
                // only once muted holds a real color.
                appbarLayout.addOnOffsetChangedListener(new AppBarLayout.OnOffsetChangedListener() {
                    int scrollRange = -1;

                    @Override
                    public void onOffsetChanged(AppBarLayout appBarLayout, int verticalOffset) {
                        if (scrollRange == -1) {
                            // The range is cached from the first callback and not re-read if the
                            // app bar's scroll range changes later.
                            scrollRange = appBarLayout.getTotalScrollRange();
                        }
                        // The offset is 0 when fully expanded and -scrollRange when fully
                        // collapsed. With a range of 400, an offset of -396 gives 4 < 5, so the
                        // name shows within 5 px of full collapse.
                        if (scrollRange + verticalOffset < 5) {
                            // When collapsed, the toolbar shows the name and the bars switch to
                            // colorPrimaryDark.
                            collapsingToolbarLayout.setTitle(displayName);
                            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                                getWindow().setStatusBarColor(ContextCompat.getColor(context, R.color.colorPrimaryDark));
                                getWindow().setNavigationBarColor(ContextCompat.getColor(context, R.color.colorPrimaryDark));
                            }
                        } else {
                            // Anywhere above that threshold, the title is blanked again and the
                            // bars go back to the muted color.
                            collapsingToolbarLayout.setTitle(" ");
                            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                                getWindow().setStatusBarColor(muted);
                                getWindow().setNavigationBarColor(muted);
                            }
                        }
                    }
                });
            }
        });
    }

    /**
     * Short toast used for every status and error message on this screen.
     */
    private void showInfo(String info) {
        Toast.makeText(this, info, Toast.LENGTH_SHORT).show();
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        // Empties the menu each time it is prepared, before the superclass runs.
        menu.clear();
        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        return super.onOptionsItemSelected(item);
    }

    /**
     * Requests the interstitial, then finishes and applies the left-to-right slide.
     * overridePendingTransition is called right after finish so the animation applies to this
     * exit.
     */
    @Override
    public void onBackPressed() {
        tiktokAds.showInterstitial();
        finish();
        overridePendingTransition(R.anim.fromleft, R.anim.toright);
    }
}
