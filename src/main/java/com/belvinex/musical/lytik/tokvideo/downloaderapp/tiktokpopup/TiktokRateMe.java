package com.belvinex.musical.lytik.tokvideo.downloaderapp.tiktokpopup;

import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.net.Uri;

import com.belvinex.musical.lytik.tokvideo.downloaderapp.R;
import com.belvinex.musical.lytik.tokvideo.downloaderapp.tiktokutils.TiktokUtils;

import org.apache.commons.lang3.StringUtils;

/**
 * Counts opened videos and, on every VIEWS-th one, asks for a rating. The constructor decides and
 * shows, so callers only construct it. "Never" ends the asking for good; "rate" opens the store
 * page, and "later" (or closing the prompt) asks again after another VIEWS videos.
 */
public class TiktokRateMe {
    private static final int VIEWS = 5;
    private final Context context;
    private final SharedPreferences preferences;

    public TiktokRateMe(Context context) {
        this.context = context;
        preferences = context.getSharedPreferences("tiktok_rate_me", Context.MODE_PRIVATE);
        if (preferences.getBoolean("never", false)) return;
        int count = preferences.getInt("count", 0) + 1;
        if (count < VIEWS) {
            preferences.edit().putInt("count", count).apply();
            return;
        }
        // The count starts over whenever the prompt shows.
        preferences.edit().putInt("count", 0).apply();
        Resources resources = context.getResources();
        TiktokPopUp popUp = new TiktokPopUp(context);
        popUp.setTitle(resources.getString(R.string.rate_title));
        popUp.msg(resources.getString(R.string.rate_message));
        popUp.positive(resources.getString(R.string.rate_now));
        popUp.negative(resources.getString(R.string.rate_never));
        popUp.neutral(resources.getString(R.string.rate_later));
        popUp.listener(new TiktokPopUp.Listener() {
            @Override
            public void onPositive() {
                openStore();
            }

            @Override
            public void onNegative() {
                never();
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

    private void never() {
        preferences.edit().putBoolean("never", true).apply();
    }

    /**
     * The store app's page of this package for the build's source, else that store's web page.
     */
    private void openStore() {
        String app = context.getPackageName();
        String store, web;
        if (StringUtils.equals(TiktokUtils.source(), TiktokUtils.AMAZON)) {
            store = "amzn://apps/android?p=" + app;
            web = "https://www.amazon.com/gp/mas/dl/android?p=" + app;
        } else if (StringUtils.equals(TiktokUtils.source(), TiktokUtils.SAMSUNG)) {
            store = "samsungapps://ProductDetail/" + app;
            web = "https://galaxystore.samsung.com/detail/" + app;
        } else {
            store = "market://details?id=" + app;
            web = "https://play.google.com/store/apps/details?id=" + app;
        }
        try {
            context.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(store)));

        } catch (ActivityNotFoundException anfe) {
            context.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(web)));

        }
    }
}
