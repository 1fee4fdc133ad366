// Stand-in for the app's own web-view ad (TiktokMyAds), which is not part of this project: it
// loads nothing into the web view, so nothing is shown.
package com.belvinex.musical.lytik.tokvideo.downloaderapp.tiktokutils;

import android.content.Context;
import android.webkit.WebView;

public class TiktokMyAds {

    public TiktokMyAds(Context context, WebView webView) {
    }
}
