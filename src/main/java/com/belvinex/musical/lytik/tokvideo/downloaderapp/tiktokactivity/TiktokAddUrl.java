/*
 * Screen where the user pastes a TikTok link or types an id with a prefix, then opens the matching
 * user or video screen. The Fetch button and the keyboard's Go key both lead to validatorUrl,
 * which first tries the user forms, then the video forms, and otherwise resolves an http or https
 * short link. To resolve a short link, it requests the link without following redirects and sends
 * the Location header back through isUser or isVideo. Video ids go to getVideo, which loads the
 * video detail JSON and hands it to TiktokViewVideo. When the device is offline, only the offline
 * popup is wired, so no input is processed.
 */
package com.belvinex.musical.lytik.tokvideo.downloaderapp.tiktokactivity;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.v7.app.ActionBar;
import android.support.v7.widget.Toolbar;
import android.view.KeyEvent;
import android.view.MenuItem;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.belvinex.musical.lytik.tokvideo.downloaderapp.R;
import com.belvinex.musical.lytik.tokvideo.downloaderapp.tiktokapi.TiktokApi;
import com.belvinex.musical.lytik.tokvideo.downloaderapp.tiktokapi.TiktokInterceptor;
import com.belvinex.musical.lytik.tokvideo.downloaderapp.tiktokapi.TiktokInterface;
import com.belvinex.musical.lytik.tokvideo.downloaderapp.tiktokapi.TiktokRetrofit;
import com.belvinex.musical.lytik.tokvideo.downloaderapp.tiktokpopup.TiktokOffline;
import com.belvinex.musical.lytik.tokvideo.downloaderapp.tiktokutils.Json;
import com.belvinex.musical.lytik.tokvideo.downloaderapp.tiktokutils.TiktokConfig;
import com.belvinex.musical.lytik.tokvideo.downloaderapp.tiktokutils.TiktokLoading;

import java.util.TreeMap;

import okhttp3.Headers;
import okhttp3.OkHttpClient;

import org.apache.commons.lang3.StringUtils;
import org.json.JSONException;
import org.json.JSONObject;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;
import retrofit2.Retrofit;
import retrofit2.converter.scalars.ScalarsConverterFactory;

public class TiktokAddUrl extends TiktokHeader {

    /**
     * Same object as this, kept so the callback in getVideo can start the video screen.
     */
    private Context context;

    private EditText editTextUrl;

    private TiktokConfig tiktokConfig;
    private TiktokRetrofit tiktokRetrofit;
    private TiktokLoading tiktokLoading;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.tiktok_add_url);

        context = this;

        // Must exist before the online() check below, which depends on it.
        tiktokRetrofit = new TiktokRetrofit(this);
        tiktokConfig = new TiktokConfig(this);

        // toolbar
        Toolbar toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        ActionBar actionBar = getSupportActionBar();
        if (actionBar != null) {
            actionBar.setDisplayHomeAsUpEnabled(true);
            actionBar.setDisplayShowHomeEnabled(true);
        }

        ImageView iconLoading = findViewById(R.id.loading);
        tiktokLoading = new TiktokLoading(iconLoading);

        LinearLayout adView = findViewById(R.id.adView);

        Button buttonFeatch = findViewById(R.id.buttonFeatch);
        ImageView clear = findViewById(R.id.clear);
        editTextUrl = findViewById(R.id.editTextUrl);

        // In the offline branch none of the listeners below are attached, so the button, Go key
        // and clear icon do nothing.
        if (!tiktokRetrofit.online()) {
            // ko có mạng
            new TiktokOffline(this, new TiktokOffline.OfflineListener() {
                @Override
                public void onExit() {
                    exit();
                }
            });
        } else {
            // có mạng
            // show ads
            tiktokAds.smartBanner(adView);
            // Prepares an interstitial that validatorUrl and the back handlers later try to show.
            tiktokAds.requestInterstitial();
            // action
            buttonFeatch.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    validatorUrl(v);
                }
            });
            editTextUrl.setOnEditorActionListener(new TextView.OnEditorActionListener() {
                @Override
                public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                    // Only the Go action is consumed; returning false for other actions leaves
                    // them to the default editor behaviour.
                    if (actionId == EditorInfo.IME_ACTION_GO) {
                        validatorUrl(v);
                        return true;
                    }
                    return false;
                }
            });
            clear.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    editTextUrl.setText("");
                }
            });
        }
    }

    private void validatorUrl(View v) {
        // ẩn bàn phím
        InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
        if (imm != null) {
            imm.hideSoftInputFromWindow(v.getWindowToken(), 0);
        }
        // When showInterstitial returns true, the text is not processed on this tap and the user
        // has to tap again.
        if (!tiktokAds.showInterstitial()) {
            // tìm kiếm uid or user id trước : user:uid
            String url = editTextUrl.getText().toString();
            // isUser and isVideo start the next screen themselves when they match, so their order
            // decides which form wins.
            if (!isUser(url) && !isVideo(url)) {
                if (StringUtils.containsIgnoreCase(url, "http://") || StringUtils.containsIgnoreCase(url, "https://")) {
                    checkShortUrl(url);
                } else {
                    showInfo();
                }
            }
        }
    }

    /**
     * Returns true only after launching TiktokViewUser, passing the id as the "aweme_id" extra.
     * Prefixed form: "uid:1234567890123" passes, but "uid:123" fails the length rule and "uid:1:2"
     * splits into three parts. String.split drops trailing empty strings, so "uid:" gives one
     * part.
     */
    private boolean isUser(String url) {
        if (StringUtils.startsWith(url, "user:") || StringUtils.startsWith(url, "uid:")) {
            String[] split = url.split(":");
            if (split.length == 2) {
                String uid = split[1];
                if (uid != null && !uid.isEmpty()) {
                    if (StringUtils.isNumeric(uid) && uid.length() > 12) {
                        Intent intent = new Intent(this, TiktokViewUser.class);
                        intent.putExtra("aweme_id", uid);
                        startActivity(intent);
                        overridePendingTransition(R.anim.fromright, R.anim.toleft);
                        return true;
                    }
                }
            }
        } else if (StringUtils.containsIgnoreCase(url, "/share/user/")) {
            // The share-link form takes the last path segment and applies the same numeric,
            // more-than-12-characters rule.
            Uri uri = Uri.parse(url);
            if (uri != null) {
                String uid = uri.getLastPathSegment();
                // getLastPathSegment can return null. StringUtils.isNumeric(null) is false, so
                // uid.length() is never reached in that case.
                if (StringUtils.isNumeric(uid) && uid.length() > 12) {
                    Intent intent = new Intent(this, TiktokViewUser.class);
                    intent.putExtra("aweme_id", uid);
                    startActivity(intent);
                    overridePendingTransition(R.anim.fromright, R.anim.toleft);
                    return true;
                }
            }
        }
        return false;
    }

    /**
     * Resolves a short link (http or https) by requesting it without following redirects, then
     * reading where it points.
     */
    private void checkShortUrl(String url) {
        String scheme = StringUtils.containsIgnoreCase(url, "https://") ? "https://" : "http://";
        String[] split = url.split(scheme);
        if (split.length == 2) {
            String urlCheck = split[1];
            // Only hosts containing tiktok.com are requested; everything else gets the invalid
            // toast.
            if (StringUtils.containsIgnoreCase(urlCheck, "tiktok.com")) {
                urlCheck = scheme + urlCheck;
                // show loading
                tiktokLoading.show();
                // headers
                TreeMap<String, String> mapHeader = new TreeMap<>();
                // The only header sent is the User-Agent supplied by tiktokRetrofit, applied
                // through TiktokInterceptor.
                mapHeader.put("User-Agent", tiktokRetrofit.ua());
                // option
                OkHttpClient.Builder client = new OkHttpClient.Builder();
                client.addInterceptor(new TiktokInterceptor(mapHeader));
                // With redirects off, OkHttp delivers the 3xx response itself, so its Location
                // header can be read. If redirects were followed, the final response would usually
                // have no Location header.
                client.followRedirects(false);
                // build
                Retrofit.Builder builder = new Retrofit.Builder();
                builder.client(client.build());
                // The scalars converter lets the body decode as the String that Call<String>
                // expects.
                builder.addConverterFactory(ScalarsConverterFactory.create());
                // The base URL is derived from the link itself, and get() receives the full URL.
                builder.baseUrl(tiktokRetrofit.host(urlCheck));
                // call api
                Retrofit retrofit = builder.build();
                final TiktokInterface service = retrofit.create(TiktokInterface.class);
                Call<String> call = service.get(urlCheck);
                // Runs asynchronously; on Android, Retrofit delivers these callbacks on the main
                // thread, so views and toasts can be touched directly.
                call.enqueue(new Callback<String>() {
                    @Override
                    public void onResponse(@NonNull Call<String> call, @NonNull Response<String> response) {
                        // close loading
                        tiktokLoading.hide();
                        // read the redirect target
                        Headers headers = response.headers();
                        if (headers != null) {
                            String location = headers.get("Location");
                            // The target must mention tiktok.com (case-sensitive here) and then be
                            // a share user or share video link. Any other target shows the invalid
                            // toast.
                            if (location != null && !location.isEmpty() && StringUtils.contains(location, "tiktok.com")) {
                                // user
                                if (StringUtils.containsIgnoreCase(location, "/share/user/")) {
                                    // show user
                                    isUser(location);
                                    // video
                                } else if (StringUtils.containsIgnoreCase(location, "/share/video/")) {
                                    isVideo(location);
                                } else {
                                    showInfo();
                                }
                            } else {
                                showInfo();
                            }
                        } else {
                            showInfo();
                        }

                    }

                    @Override
                    public void onFailure(@NonNull Call<String> call, @NonNull Throwable t) {
                        // close loading
                        tiktokLoading.hide();
                        // A network error is reported with the same invalid-link toast.
                        showInfo();
                    }
                });

            } else {
                showInfo();
            }
        } else {
            showInfo();
        }
    }

    /**
     * Returns true after calling getVideo. The "aweme_id:" form accepts any non-empty value
     * without a numeric check, so "aweme_id:abc" is requested as is.
     */
    private boolean isVideo(String url) {
        // edit text
        if (StringUtils.startsWith(url, "aweme_id:")) {
            String[] split = url.split(":");
            if (split.length == 2) {
                String aweme_id = split[1];
                if (aweme_id != null && !aweme_id.isEmpty()) {
                    getVideo(aweme_id);
                    return true;
                }
            }
        //link share
        } else if (StringUtils.containsIgnoreCase(url, "/share/video/")) {
            Uri uri = Uri.parse(url);
            if (uri != null) {
                String aweme_id = uri.getLastPathSegment();
                if (aweme_id != null && StringUtils.isNumeric(aweme_id)) {
                    getVideo(aweme_id);
                    return true;
                }
            }
        }
        return false;
    }

    private void getVideo(String aweme_id) {
        tiktokLoading.show();
        // The id is appended directly after viewSingleVideo()'s string, followed by "&" and the
        // default request parameters.
        String url = TiktokApi.viewSingleVideo() + aweme_id + "&" + TiktokApi.defaultRequest(this);
        // Cookies from tiktokConfig go with the request.
        Call<String> call = tiktokRetrofit.tiktokCall(url, tiktokConfig.cookies());
        call.enqueue(new Callback<String>() {
            @Override
            public void onResponse(@NonNull Call<String> call, @NonNull Response<String> response) {
                tiktokLoading.hide();
                try {
                    String body = tiktokRetrofit.body(response);
                    if (body != null) {
                        JSONObject jsonObject = new JSONObject(body);
                        // The screen opens only if aweme_detail exists and contains aweme_id. A
                        // null body or missing keys leave the screen unchanged, and only a
                        // JSONException shows the toast.
                        if (Json.has(jsonObject, "aweme_detail")) {
                            JSONObject awemeDetail = jsonObject.getJSONObject("aweme_detail");
                            if (Json.has(awemeDetail, "aweme_id")) {
                                Intent intent = new Intent(context, TiktokViewVideo.class);
                                // The whole aweme_detail object is handed to TiktokViewVideo as a
                                // string under "json".
                                intent.putExtra("json", awemeDetail.toString());
                                context.startActivity(intent);
                                overridePendingTransition(R.anim.fromright, R.anim.toleft);
                            }
                        }
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                    showInfo();
                }
            }

            @Override
            public void onFailure(@NonNull Call<String> call, @NonNull Throwable t) {
                // A network failure only hides the spinner; unlike checkShortUrl, it shows no
                // toast.
                tiktokLoading.hide();
            }
        });
    }

    /**
     * Shared by every rejection path above.
     */
    private void showInfo() {
        Toast.makeText(this, getResources().getString(R.string.tiktok_add_url_invalid), Toast.LENGTH_SHORT).show();
    }

    @Override
    public void onBackPressed() {
        // Finishes whether or not an interstitial was shown, sliding out in the opposite direction
        // to the forward transitions.
        tiktokAds.showInterstitial();
        finish();
        overridePendingTransition(R.anim.fromleft, R.anim.toright);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();
        // The toolbar's up arrow behaves exactly like back.
        if (id == android.R.id.home) {
            tiktokAds.showInterstitial();
            finish();
            overridePendingTransition(R.anim.fromleft, R.anim.toright);
            return true;
        }
        return super.onOptionsItemSelected(item);
    }


}
