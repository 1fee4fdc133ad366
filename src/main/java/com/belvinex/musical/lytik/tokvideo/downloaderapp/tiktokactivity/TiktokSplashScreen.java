/*
 * Splash screen that fades in the logo, name, loading indicator and version text, then, when the
 * version fade ends, runs a fixed startup chain before opening TiktokMain. The chain runs the
 * TiktokLibs check, the connectivity check, terms acceptance, the storage permission, the remote
 * app config, a country lookup (two services, then a fixed fallback), screen size capture and an
 * optional notice. Each step starts the next from its own success callback. Failures that block
 * startup show a TiktokPopUp with back and cancel disabled, whose buttons either retry a step or
 * exit.
 */
package com.belvinex.musical.lytik.tokvideo.downloaderapp.tiktokactivity;

import android.Manifest;
import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.ObjectAnimator;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.res.Resources;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.util.DisplayMetrics;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.ImageView;
import android.widget.TextView;

import com.belvinex.musical.lytik.tokvideo.downloaderapp.R;
import com.belvinex.musical.lytik.tokvideo.downloaderapp.tiktokapi.TiktokApi;
import com.belvinex.musical.lytik.tokvideo.downloaderapp.tiktokapi.TiktokInterceptor;
import com.belvinex.musical.lytik.tokvideo.downloaderapp.tiktokapi.TiktokInterface;
import com.belvinex.musical.lytik.tokvideo.downloaderapp.tiktokapi.TiktokRetrofit;
import com.belvinex.musical.lytik.tokvideo.downloaderapp.tiktokpopup.TiktokOffline;
import com.belvinex.musical.lytik.tokvideo.downloaderapp.tiktokpopup.TiktokPopUp;
import com.belvinex.musical.lytik.tokvideo.downloaderapp.tiktokpopup.TiktokWebDialog;
import com.belvinex.musical.lytik.tokvideo.downloaderapp.tiktokutils.Json;
import com.belvinex.musical.lytik.tokvideo.downloaderapp.tiktokutils.TiktokConfig;
import com.belvinex.musical.lytik.tokvideo.downloaderapp.tiktokutils.TiktokLibs;
import com.belvinex.musical.lytik.tokvideo.downloaderapp.tiktokutils.TiktokLoading;
import com.belvinex.musical.lytik.tokvideo.downloaderapp.tiktokutils.TiktokUtils;

import java.util.List;
import java.util.TreeMap;

import okhttp3.OkHttpClient;

import org.apache.commons.lang3.StringUtils;
import org.json.JSONException;
import org.json.JSONObject;

import retrofit2.Call;
import retrofit2.Response;

public class TiktokSplashScreen extends TiktokHeader {

    private Context context;
    private Resources resources;
    private TiktokRetrofit tiktokRetrofit;
    private TiktokConfig tiktokConfig;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.tiktok_splash_screen);
        context = this;
        resources = getResources();
        tiktokRetrofit = new TiktokRetrofit(this);
        tiktokConfig = new TiktokConfig(this);
        Animation animation = AnimationUtils.loadAnimation(this, R.anim.animation);
        ImageView tiktokLogo = findViewById(R.id.tiktok_logo);
        tiktokLogo.setAlpha(1f);
        tiktokLogo.startAnimation(animation);
        ImageView loading = findViewById(R.id.loading);
        TextView name = findViewById(R.id.tiktok_name);
        new TiktokLoading(loading).show();
        TextView version = findViewById(R.id.tiktok_version);
        version.setText(resources.getString(R.string.version,resources.getString(R.string.app_name), "2.3.1"));
        // Name and loading fade in after 1.7 s; the version text fades after 2.5 s and its end
        // starts the chain, so the checks begin about 3 s in (2500 ms delay plus 500 ms fade).
        ObjectAnimator name_alpha = animator(name, 1700);
        name_alpha.start();
        ObjectAnimator loading_alpha = animator(loading,1700);
        loading_alpha.start();
        ObjectAnimator versionAlpha = animator(version,2500);
        versionAlpha.addListener(new AnimatorListenerAdapter() {
            @Override
            public void onAnimationEnd(Animator animation) {
                // A failed TiktokLibs check ends at the exit popup; otherwise the offline dialog
                // is shown when there is no connection, and the terms step runs when there is.
                if (!TiktokLibs.TiktokMyTiktok(context)) {
                    unauthorization();
                } else if (!tiktokRetrofit.online()) {
                    new TiktokOffline(context, new TiktokOffline.OfflineListener() {
                        @Override
                        public void onExit() {
                            exit();
                        }
                    });
                } else{
                    Tos();
                }
                super.onAnimationEnd(animation);
            }
        });
        versionAlpha.start();
    }

    /**
     * Dead-end popup: back and outside taps are disabled and the only button exits.
     */
    private void unauthorization() {
        TiktokPopUp popUp = new TiktokPopUp(context);
        popUp.msg(resources.getString(R.string.tiktok_unauth));
        popUp.positive(resources.getString(R.string.exit));
        popUp.disableBack();
        popUp.cancel(false);
        popUp.listener(new TiktokPopUp.Listener() {
            @Override
            public void onPositive() {
                exit();
            }

            @Override
            public void onNegative() {

            }

            @Override
            public void onNeutral() {

            }

            @Override
            public void onBack() {

            }
        });
        popUp.show();
    }
    private void Tos(){
        // A stored value of 0 means the terms were not accepted; accepting stores 1 so later
        // launches go straight to the permission step. Exiting stores nothing, so the dialog
        // reappears next time.
        if (tiktokConfig.getTos() == 0) {
            TiktokWebDialog dialog = new TiktokWebDialog(this, "file:///android_asset/html/tt_tos.html");
            dialog.setPositiveButton(resources.getString(R.string.accept), new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    tiktokConfig.setTos(1);
                    requestStorage();
                }
            });
            dialog.setNeutralButton(resources.getString(R.string.exit), new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    exit();
                }
            });
            dialog.show();
        } else {
            requestStorage();
        }
    }

    private void requestStorage() {
        // The two check results are added and compared with PERMISSION_GRANTED (0); a denied check
        // is -1, so any missing permission makes the sum nonzero, e.g. 0 + -1 = -1. Below API 23
        // no prompt is shown and config loads directly. Request code 123 is matched in
        // onRequestPermissionsResult.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M &&  ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) + ContextCompat.checkSelfPermission(this, Manifest.permission.READ_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
            ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.READ_EXTERNAL_STORAGE}, 123);
        } else {
            getConfig();
        }
    }

    private void getConfig() {
        // Time in whole seconds; the same value feeds both the signature and the time parameter,
        // so both must come from this one variable.
        String timestamp = String.valueOf(System.currentTimeMillis() / 1000);
        String signature = TiktokLibs.TiktokMySignature(this, timestamp);
        String url = TiktokApi.appconfig()+"?client="+getPackageName()+"&source="+TiktokUtils.source()+"&signature="+signature+"&time="+timestamp;
        // Headers start from tiktokRetrofit.param() and get the package name, the literal client
        // version and the user agent, then TiktokInterceptor adds them to requests from this
        // builder.
        TreeMap<String,String> headers = tiktokRetrofit.param();
        headers.put("X-Client-Name", getPackageName());
        headers.put("X-Client-Version", "231");
        headers.put("User-Agent", tiktokRetrofit.ua());
        OkHttpClient.Builder builder = tiktokRetrofit.builder();
        builder.addInterceptor(new TiktokInterceptor(headers));
        TiktokInterface api = tiktokRetrofit.retrofit(tiktokRetrofit.host(url), builder).create(TiktokInterface.class);
        retrofit2.Call<String> call = api.get(url);
        call.enqueue(new retrofit2.Callback<String>() {
            @Override
            public void onResponse(@NonNull retrofit2.Call<String> call, @NonNull final Response<String> response) {
                // A response counts as valid only if its body parses as JSON with an admob key;
                // the whole object then goes to tiktokConfig.config and the country lookup starts.
                // A null body, malformed JSON or a missing key all lead to configError.
                boolean error = true;
                try {
                    String rawJson = tiktokRetrofit.body(response);
                    if (rawJson != null) {
                        JSONObject json = new JSONObject(rawJson);
                        if (Json.has(json, "admob")) {
                            error = false;
                            tiktokConfig.config(json);
                            getIpInfo();
                        }
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }
                if (error) {
                    configError();
                }
            }

            @Override
            public void onFailure(@NonNull retrofit2.Call<String> call, @NonNull Throwable t) {
                configError();
            }
        });
    }

    /**
     * Try again re-runs the whole config request with a fresh timestamp and signature.
     */
    private void configError() {
        TiktokPopUp popUp = new TiktokPopUp(context);
        popUp.msg(resources.getString(R.string.tiktok_config_failed));
        popUp.positive(resources.getString(R.string.try_again));
        popUp.neutral(resources.getString(R.string.exit));
        popUp.disableBack();
        popUp.cancel(false);
        popUp.listener(new TiktokPopUp.Listener() {
            @Override
            public void onPositive() {
                getConfig();
            }

            @Override
            public void onNegative() {

            }

            @Override
            public void onNeutral() {
                exit();
            }

            @Override
            public void onBack() {

            }
        });
        popUp.show();
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        boolean denied = false;
        // Only the first denied result is acted on: it shows the retry popup and stops the loop.
        // If nothing is denied, the request code differs, or the array is empty (as when the
        // request is interrupted), config loading goes ahead.
        if (requestCode == 123 && grantResults.length > 0) {
            for (int permission : grantResults) {
                if (permission == PackageManager.PERMISSION_DENIED) {
                    TiktokPopUp popUp = new TiktokPopUp(context);
                    popUp.msg(resources.getString(R.string.tiktok_storage_error));
                    popUp.positive(resources.getString(R.string.try_again));
                    popUp.neutral(resources.getString(R.string.exit));
                    popUp.disableBack();
                    popUp.cancel(false);
                    popUp.listener(new TiktokPopUp.Listener() {
                        @Override
                        public void onPositive() {
                            // requestStorage checks again, and if the permissions were granted in
                            // the meantime it loads config without prompting.
                            requestStorage();
                        }

                        @Override
                        public void onNegative() {

                        }

                        @Override
                        public void onNeutral() {
                            exit();
                        }

                        @Override
                        public void onBack() {

                        }
                    });
                    popUp.show();
                    denied = true;
                    break;
                }
            }
        }
        if (!denied) {
            getConfig();
        }
    }

    /**
     * First country source, reading the country field. A failed call, a bad body or a missing
     * field falls through to getIpApi instead of showing an error popup.
     */
    private void getIpInfo() {
        String api = TiktokApi.ipinfo();
        retrofit2.Call<String> call = tiktokRetrofit.tiktokCall(api,null);
        call.enqueue(new retrofit2.Callback<String>() {
            @Override
            public void onResponse(@NonNull retrofit2.Call<String> call, @NonNull Response<String> response) {
                boolean error = true;
                try {
                    String rawJson = tiktokRetrofit.body(response);
                    if (rawJson != null) {
                        JSONObject json = new JSONObject(rawJson);
                        if (Json.has(json,"country")) {
                            String country = json.getString("country");
                            tiktokConfig.setCarrierRegion(country);
                            error = false;
                            goToNext();
                        }
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }
                if (error) {
                    getIpApi();
                }
            }

            @Override
            public void onFailure(@NonNull retrofit2.Call<String> call, @NonNull Throwable t) {
                getIpApi();
            }
        });
    }

    /**
     * Second country source, reading countryCode. Unlike getIpInfo, every outcome reaches
     * goToNext: when the lookup fails the region is set to "US", so the chain cannot stall here.
     */
    private void getIpApi() {
        String api = TiktokApi.ipApi();
        retrofit2.Call<String> call = tiktokRetrofit.tiktokCall(api,null);
        call.enqueue(new retrofit2.Callback<String>() {
            @Override
            public void onResponse(@NonNull retrofit2.Call<String> call, @NonNull Response<String> response) {
                boolean error = true;
                try {
                    String rawJson = tiktokRetrofit.body(response);
                    if (rawJson != null) {
                        JSONObject json = new JSONObject(rawJson);
                        if (Json.has(json,"countryCode")) {
                            String country = json.getString("countryCode");
                            tiktokConfig.setCarrierRegion(country);
                            error = false;
                        }
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }
                if (error) {
                    tiktokConfig.setCarrierRegion("US");
                }
                goToNext();
            }

            @Override
            public void onFailure(@NonNull retrofit2.Call<String> call, @NonNull Throwable t) {
                tiktokConfig.setCarrierRegion("US");
                goToNext();
            }
        });
    }

    private void goToNext() {
        // Stores the picture default (0) only when no choice exists, which TiktokSetting's -1
        // check depends on.
        if (tiktokConfig.animation() == -1) {
            tiktokConfig.setAnimation(0);
        }
        DisplayMetrics displayMetrics = new DisplayMetrics();
        getWindowManager().getDefaultDisplay().getMetrics(displayMetrics);
        int height = displayMetrics.heightPixels;
        int width = displayMetrics.widthPixels;
        // Stored as width*height in pixels, e.g. "1080*1920" for a 1080 by 1920 display.
        tiktokConfig.setResolution(width+"*"+height);
        getNotification();
    }

    private void getCookies() {
        String url = TiktokApi.getCookies() + TiktokApi.defaultRequest(this);
        retrofit2.Call<String> call = tiktokRetrofit.tiktokCall(url, null);
        call.enqueue(new retrofit2.Callback<String>() {
            @Override
            public void onResponse(@NonNull retrofit2.Call<String> call, @NonNull Response<String> response) {
                List<String> cookieList = response.headers().toMultimap().get("Set-Cookie");
                StringBuilder stringBuilder = new StringBuilder();
                for (int i = 0; i < cookieList.size(); i++) {
                    String cookie = cookieList.get(i);
                    if (StringUtils.contains(cookie,"; ")) {
                        String[] cookies = cookie.split("; ");
                        if (cookies.length > 1) {
                            String prepared = cookies[0];
                            if (StringUtils.contains(prepared,"=")) {
                                stringBuilder.append(prepared).append("; ");
                            }
                        }
                    }
                }
                String stringCookies = stringBuilder.toString();
                if (stringCookies.isEmpty()) {
                    configError();
                } else {
                    tiktokConfig.setCookies(stringCookies);
                    getNotification();
                }
            }

            @Override
            public void onFailure(@NonNull retrofit2.Call<String> call, @NonNull Throwable t) {
                configError();
            }
        });
    }

    private void getNotification() {
        String api = TiktokApi.notification()+getPackageName();
        retrofit2.Call<String> call = tiktokRetrofit.tiktokCall(api,null);
        call.enqueue(new retrofit2.Callback<String>() {
            @Override
            public void onResponse(@NonNull retrofit2.Call<String> call, @NonNull Response<String> response) {
                // The notice replaces the jump to main only when msg, url and forVersionCode are
                // all present and forVersionCode is at least 231; e.g. 230 opens main, while 231
                // or 300 show the popup. A failed call, null body or bad JSON also opens main.
                boolean goToMain = true;
                try {
                    String rawJson = tiktokRetrofit.body(response);
                    if (rawJson != null) {
                        JSONObject json = new JSONObject(rawJson);
                        if (Json.has(json, "msg") && Json.has(json, "url") && Json.has(json, "forVersionCode")) {
                            if (231 <= json.getInt("forVersionCode")) {
                                goToMain = false;
                                String msg = json.getString("msg");
                                String direct = json.getString("url");
                                setNotification(msg, direct);
                            }
                        }
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }
                if (goToMain) {
                    goToMain();
                }
            }

            @Override
            public void onFailure(@NonNull retrofit2.Call<String> call, @NonNull Throwable t) {
                goToMain();
            }
        });
    }

    /**
     * url is used both as a link and as a button label: a value starting with "http" gets an Open
     * button that launches a viewer and leaves the popup up, while any other value becomes the
     * button text and that button continues to the main screen.
     */
    private void setNotification(String msg, String url) {
        TiktokPopUp popUp = new TiktokPopUp(context);
        popUp.msg(msg);
        popUp.neutral(resources.getString(R.string.exit));
        if (StringUtils.startsWith(url, "http")) {
            popUp.positive(resources.getString(R.string.open));
        } else {
            popUp.positive(url);
        }
        popUp.disableBack();
        popUp.cancel(false);
        popUp.listener(new TiktokPopUp.Listener() {
            @Override
            public void onPositive() {
                if (StringUtils.startsWith(url, "http")) {
                    Intent newIntent = new Intent(Intent.ACTION_VIEW);
                    newIntent.setData(Uri.parse(url));
                    try {
                        startActivity(newIntent);
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                } else {
                    goToMain();
                }
            }

            @Override
            public void onNegative() {

            }

            @Override
            public void onNeutral() {
                exit();
            }

            @Override
            public void onBack() {

            }
        });
        popUp.show();
    }

    /**
     * finish removes the splash so back from the main screen does not return here.
     */
    private void goToMain() {
        Intent intent = new Intent(this, TiktokMain.class);
        startActivity(intent);
        finish();
    }

    /**
     * Builds a half-second fade from transparent to opaque that begins after delay milliseconds;
     * callers must start it themselves.
     */
    private ObjectAnimator animator(View view, int delay){
        ObjectAnimator objectAnimator = ObjectAnimator.ofFloat(view,View.ALPHA,0f,1f);
        objectAnimator.setStartDelay(delay);
        objectAnimator.setDuration(500);
        return objectAnimator;
    }

    @Override
    public void onBackPressed() {
        // Back calls exit() rather than the default finish.
        exit();
    }
}
