// Stand-in for the app's ad helper (ad network banners and interstitials), which is not part of
// this project: no ad is ever requested, loaded or shown.
package com.belvinex.musical.lytik.tokvideo.downloaderapp.tiktokutils;

import android.app.Activity;
import android.widget.LinearLayout;

import com.facebook.ads.AdSize;

public class TiktokAds {

    public TiktokAds(Activity activity) {
    }

    public void smartBanner(LinearLayout layout) {
    }

    public void fbBanner(LinearLayout layout, AdSize adSize) {
    }

    public void requestInterstitial() {
    }

    /**
     * Returns whether an interstitial was shown: never, since none is ever loaded, so every caller
     * goes on with its own action.
     */
    public boolean showInterstitial() {
        return false;
    }

    public void onPause() {
    }

    public void onResume() {
    }

    public void onDestroy() {
    }
}
