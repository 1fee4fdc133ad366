/*
 * Shows a QR image for a given text and, optionally, a button that opens a link in a specific
 * installed app. The QR picture is not drawn locally. It is requested from a remote chart service
 * and loaded into a SimpleDraweeView, which shows a progress bar while it downloads. Tapping the
 * image copies the raw text to the clipboard. The open button is wired only when a link was
 * supplied. It launches the app's activity with that link, or asks the share helper to offer
 * installing the app when it is absent.
 */
package com.belvinex.musical.lytik.tokvideo.downloaderapp.tiktokpopup;

import android.app.Dialog;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.Toast;

import com.facebook.drawee.drawable.ProgressBarDrawable;
import com.facebook.drawee.view.SimpleDraweeView;
import com.belvinex.musical.lytik.tokvideo.downloaderapp.R;
import com.belvinex.musical.lytik.tokvideo.downloaderapp.tiktokutils.TiktokShareUtils;

public class TiktokQRInfo extends Dialog {

    private final Context context;
    private final String QRdata;
    /**
     * Link handed to the target app; when null, the open button gets no click handler and does
     * nothing.
     */
    private final String dataIntent;
    private final TiktokShareUtils shareUtils;

    public TiktokQRInfo(@NonNull Context context, String QRdata, String dataIntent) {
        super(context, android.R.style.Theme_Holo_Dialog);
        this.context = context;
        this.QRdata = QRdata;
        this.dataIntent = dataIntent;
        this.shareUtils = new TiktokShareUtils(context);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.tiktok_qr_info);
        SimpleDraweeView qr = findViewById(R.id.qr);
        Button open = findViewById(R.id.open);
        qr.getHierarchy().setProgressBarImage(new ProgressBarDrawable());
        // The text is URI-encoded so characters such as an ampersand or a space cannot break the
        // query; the request asks for a 300 by 300 image.
        qr.setImageURI("http://chart.apis.google.com/chart?cht=qr&chs=300x300&chld=H|0&chl=" + Uri.encode(QRdata));
        qr.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                ClipboardManager clipboardManager = (ClipboardManager) context.getSystemService(Context.CLIPBOARD_SERVICE);
                ClipData clipData = ClipData.newPlainText("Tiktok Downloader", QRdata);
                // The copy and its toast happen only when both the clip and the clipboard service
                // are available.
                if (clipData != null && clipboardManager != null) {
                    clipboardManager.setPrimaryClip(clipData);
                    Toast.makeText(context, context.getResources().getString(R.string.tiktok_copy_clipboard_success), Toast.LENGTH_LONG).show();
                }
            }
        });
        if (dataIntent != null) {
            open.setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View view) {
                    // Dismissed before the check, so the dialog closes whichever branch runs.
                    dismiss();
                    if (shareUtils.hasInstalled("com.ss.android.ugc.trill")) {
                        Intent intent = new Intent();
                        intent.setClassName("com.ss.android.ugc.trill", "com.ss.android.ugc.aweme.i18n.app.AdsAppActivity");
                        intent.setAction(Intent.ACTION_VIEW);
                        intent.setData(Uri.parse(dataIntent));
                        context.startActivity(intent);
                    } else {
                        shareUtils.dialogInstall("com.ss.android.ugc.trill", "TikTok");
                    }
                }
            });
        }

    }
}
