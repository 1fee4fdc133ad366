/*
 * Builds a dialog whose content is a new WebView that starts loading the given URL as soon as the
 * builder is constructed, before the dialog is shown.
 */
package com.belvinex.musical.lytik.tokvideo.downloaderapp.tiktokpopup;

import android.content.Context;
import android.support.annotation.NonNull;
import android.support.v7.app.AlertDialog;
import android.webkit.WebView;

public class TiktokWebDialog extends AlertDialog.Builder {

    public TiktokWebDialog(@NonNull Context context, String url) {
        super(context);
        WebView webView = new WebView(context);
        webView.loadUrl(url);
        setView(webView);

    }
}
