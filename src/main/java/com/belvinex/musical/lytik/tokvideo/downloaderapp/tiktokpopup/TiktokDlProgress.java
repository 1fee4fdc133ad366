/*
 * Shows live progress for one download, identified by dlid. onCreate registers a broadcast
 * receiver and fills the views from the TiktokDlDB row's size, filename and state. The receiver
 * then updates the bar and labels from broadcasts whose dlid extra matches. When the state reaches
 * DOWNLOAD_FINISH, it runs the share chosen by actionType and closes. The shared state field
 * decides whether cancel sends DOWNLOAD_STOP to the service. The dialog is its own dismiss
 * listener, so dismissing it unregisters the receiver.
 */
package com.belvinex.musical.lytik.tokvideo.downloaderapp.tiktokpopup;

import android.app.Dialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import com.belvinex.musical.lytik.tokvideo.downloaderapp.R;
import com.belvinex.musical.lytik.tokvideo.downloaderapp.tiktokdb.TiktokDlDB;
import com.belvinex.musical.lytik.tokvideo.downloaderapp.tiktokservices.TiktokDLServices;
import com.belvinex.musical.lytik.tokvideo.downloaderapp.tiktokutils.TiktokShareUtils;
import com.belvinex.musical.lytik.tokvideo.downloaderapp.tiktokutils.TiktokUtils;

import java.util.HashMap;

import org.apache.commons.lang3.StringUtils;

public class TiktokDlProgress extends Dialog implements DialogInterface.OnDismissListener {
    private final Context context;
    private final TiktokShareUtils tiktokShareUtils;
    /**
     * 0 means download only; 1 to 5 select WhatsApp, Facebook, YouTube, Instagram and the generic
     * shareTo, in that order.
     */
    private final int actionType;
    private final String dlid;
    private final TiktokDlDB tiktokDlDB;
    private Button cancel;
    private TextView textFinished;
    private ProgressBar progress;
    private TextView textPercent;
    private TextView textSize;
    private TextView textProgress;
    /**
     * This starts as initialising, is overwritten from the database in onCreate, and is then
     * overwritten by each matching broadcast.
     */
    private String state = TiktokDLServices.DOWNLOAD_INITIALING;

    public TiktokDlProgress(@NonNull Context context, String dlid, TiktokShareUtils tiktokShareUtils, int actionType) {
        super(context);
        this.actionType = actionType;
        this.context = context;
        this.tiktokShareUtils = tiktokShareUtils;
        this.dlid = dlid;
        this.tiktokDlDB = new TiktokDlDB(context);
        // This registration is what lets onDismiss unregister the receiver that onCreate
        // registers.
        setOnDismissListener(this);

    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.tiktok_dl_progress);

        // Broadcasts are delivered on the main thread, which is busy running onCreate, so the view
        // fields below are assigned before the receiver first runs.
        initBroadcastReceiver();

        progress = findViewById(R.id.progress);
        textPercent = findViewById(R.id.textPercent);
        textFinished = findViewById(R.id.textFinished);
        textProgress = findViewById(R.id.textProgress);
        textSize = findViewById(R.id.textSize);
        Button hide = findViewById(R.id.hide);
        TextView textShare = findViewById(R.id.textShare);
        cancel = findViewById(R.id.cancel);
        TextView title = findViewById(R.id.title);
        // The share notice appears only when a share will follow the download.
        if (actionType != 0) {
            textShare.setVisibility(View.VISIBLE);
        }

        HashMap<String, String> data = tiktokDlDB.data(dlid);
        // parseLong throws if the row has no numeric size value.
        long dlSize = Long.parseLong(data.get("size"));
        String filename = data.get("filename");
        state = data.get("state");

        title.setText(filename);
        // A finished row shows a full bar with the same size for total and done. Any other state
        // shows zero progress against the stored size.
        if (StringUtils.equals(state, TiktokDLServices.DOWNLOAD_FINISH)) {
            String fullSize = TiktokUtils.size(dlSize);
            textSize.setText(fullSize);
            progress.setProgress(100);
            textPercent.setText("100%");
            textFinished.setText(fullSize);
            textProgress.setText(TiktokDLServices.DOWNLOAD_FINISH);
        } else {
            textPercent.setText("0%");
            textSize.setText(TiktokUtils.size(dlSize));
            progress.setProgress(0);
            textFinished.setText(TiktokUtils.size(0L));
            textProgress.setText(TiktokDLServices.DOWNLOAD_INITIALING);
        }

        hide.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                dismiss();
            }
        });

        // dismiss runs first, which unregisters the receiver, so this dialog gets no updates after
        // the stop request.
        cancel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                dismiss();
                openCancel();
            }
        });
    }

    private void openCancel() {
        // For a finished download, cancel only closes the dialog. Otherwise it sends DOWNLOAD_STOP
        // with the dlid to the service.
        if (StringUtils.equals(state, TiktokDLServices.DOWNLOAD_FINISH)) {
            dismiss();
        } else {
            Intent dlService = new Intent(context, TiktokDLServices.class);
            dlService.setAction(TiktokDLServices.DOWNLOAD_STOP);
            dlService.putExtra("dlid", dlid);
            context.startService(dlService);
        }
    }

    private BroadcastReceiver broadcastReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            if (intent != null && intent.getAction() != null) {
                String intentDlid = intent.getStringExtra("dlid");

                // Every registered action arrives here, and matching the dlid extra ignores
                // broadcasts about other downloads.
                if (StringUtils.equals(intentDlid, dlid)) {
                    state = intent.getStringExtra("state");
                    String msg = intent.getStringExtra("msg");

                    // Missing extras default to 0. For example, percent 45 sets the bar to 45 and
                    // the label to "45%".
                    Long size = intent.getLongExtra("size", 0L);
                    Long downloaded = intent.getLongExtra("downloaded", 0L);
                    int percent = intent.getIntExtra("percent", 0);
                    progress.setProgress(percent);
                    textSize.setText(TiktokUtils.size(size));
                    textFinished.setText(TiktokUtils.size(downloaded));
                    textProgress.setText(state);
                    textPercent.setText(percent + "%");
                    if (msg != null && !msg.isEmpty())
                        Toast.makeText(context, msg, Toast.LENGTH_LONG).show();

                    // The share runs only once the finished state is seen. With actionType 0 no
                    // case matches, and the dialog stays open at 100%.
                    if (StringUtils.equals(state, TiktokDLServices.DOWNLOAD_FINISH)) {
                        switch (actionType) {
                            case 1:
                                tiktokShareUtils.sendVideo(dlid, "com.whatsapp", "com.whatsapp.ContactPicker", "Whastapp");
                                dismiss();
                                break;
                            case 2:
                                tiktokShareUtils.sendVideo(dlid, "com.facebook.katana", "com.facebook.composer.shareintent.ImplicitShareIntentHandlerDefaultAlias", "Facebook");
                                dismiss();
                                break;
                            case 3:
                                tiktokShareUtils.sendVideo(dlid, "com.google.android.youtube", "com.google.android.youtube.UploadIntentHandlingActivity", "Youtube");
                                dismiss();
                                break;
                            case 4:
                                tiktokShareUtils.sendVideo(dlid, "com.instagram.android", "com.instagram.share.common.ShareHandlerActivity", "Instagram");
                                dismiss();
                                break;
                            case 5:
                                tiktokShareUtils.shareTo(dlid);
                                dismiss();
                                break;
                        }
                    }
                }
            }
        }
    };


    /**
     * All four actions are handled the same way by the receiver, which tells them apart by the
     * "state" extra, not by the action.
     */
    private void initBroadcastReceiver() {
        IntentFilter filter = new IntentFilter();
        filter.addAction(TiktokDLServices.DOWNLOAD_STOP);
        filter.addAction(TiktokDLServices.DOWNLOAD_UPDATE);
        filter.addAction(TiktokDLServices.DOWNLOAD_FINISH);
        filter.addAction(TiktokDLServices.DOWNLOAD_START);
        context.registerReceiver(broadcastReceiver, filter);
    }


    @Override
    public void onDismiss(DialogInterface dialogInterface) {
        // This pairs with the registration in onCreate; unregisterReceiver throws if the receiver
        // is not registered with this context.
        context.unregisterReceiver(broadcastReceiver);
    }
}
