/*
 * Shows an action menu for one stored download, chosen by its id. On creation it reads the
 * download's record from the download database once and picks one of two layouts. A finished
 * download gets options to view, delete and share the file. Any other state gets a cancel option.
 * Viewing fetches the video's details over the network and opens a viewer screen with them.
 * Deleting removes the file through a document tree or the plain file system, depending on a flag
 * in the record. Delete and cancel both call the DeleteListener unconditionally, so it is expected
 * to be registered via onDelete before either option is tapped.
 */
package com.belvinex.musical.lytik.tokvideo.downloaderapp.tiktokpopup;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.v4.provider.DocumentFile;
import android.view.View;
import android.view.Window;
import android.widget.LinearLayout;
import android.widget.Toast;

import com.belvinex.musical.lytik.tokvideo.downloaderapp.R;
import com.belvinex.musical.lytik.tokvideo.downloaderapp.tiktokactivity.TiktokViewVideo;
import com.belvinex.musical.lytik.tokvideo.downloaderapp.tiktokapi.TiktokApi;
import com.belvinex.musical.lytik.tokvideo.downloaderapp.tiktokapi.TiktokRetrofit;
import com.belvinex.musical.lytik.tokvideo.downloaderapp.tiktokdb.TiktokDlDB;
import com.belvinex.musical.lytik.tokvideo.downloaderapp.tiktokservices.TiktokDLServices;
import com.belvinex.musical.lytik.tokvideo.downloaderapp.tiktokutils.Json;
import com.belvinex.musical.lytik.tokvideo.downloaderapp.tiktokutils.TiktokAds;
import com.belvinex.musical.lytik.tokvideo.downloaderapp.tiktokutils.TiktokConfig;
import com.belvinex.musical.lytik.tokvideo.downloaderapp.tiktokutils.TiktokFileUtils;
import com.belvinex.musical.lytik.tokvideo.downloaderapp.tiktokutils.TiktokLoading;
import com.belvinex.musical.lytik.tokvideo.downloaderapp.tiktokutils.TiktokShareUtils;

import java.io.File;
import java.util.HashMap;

import org.apache.commons.lang3.StringUtils;
import org.json.JSONException;
import org.json.JSONObject;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

public class TiktokMenuViewDl extends Dialog {

    private final Context context;
    /**
     * May be null; it is used only to apply a slide transition after the viewer screen starts.
     */
    private final Activity activity;
    /**
     * Download id used as the key for every database lookup and passed unchanged to the share
     * helpers and the download service.
     */
    private final String dlid;
    private final TiktokRetrofit tiktokRetrofit;
    private final TiktokConfig tiktokConfig;
    private final TiktokDlDB tiktokDlDB;
    private final TiktokShareUtils tiktokShareUtils;
    private final TiktokAds tiktokAds;
    private final TiktokFileUtils tiktokFileUtils;
    private final TiktokLoading tiktokLoading;
    /**
     * Set through onDelete, not the constructor; invoked after a delete or after a stop request is
     * sent.
     */
    private DeleteListener deleteListener;

    public TiktokMenuViewDl(@NonNull Context context, Activity activity,
                            String dlid, TiktokRetrofit tiktokRetrofit,
                            TiktokConfig tiktokConfig, TiktokDlDB tiktokDlDB,
                            TiktokShareUtils tiktokShareUtils, TiktokFileUtils tiktokFileUtils,
                            TiktokLoading tiktokLoading, TiktokAds tiktokAds) {

        super(context);
        this.context = context;
        this.activity = activity;
        this.dlid = dlid;
        this.tiktokRetrofit = tiktokRetrofit;
        this.tiktokConfig = tiktokConfig;
        this.tiktokDlDB = tiktokDlDB;
        this.tiktokShareUtils = tiktokShareUtils;
        this.tiktokFileUtils = tiktokFileUtils;
        this.tiktokAds = tiktokAds;
        this.tiktokLoading = tiktokLoading;

    }


    /**
     * Registers the callback for delete and cancel; calling it again replaces the previous one.
     */
    public void onDelete(DeleteListener deleteListener) {
        this.deleteListener = deleteListener;
    }


    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.tiktok_menu_view_dl);

        LinearLayout layoutPending = findViewById(R.id.layoutPending);
        LinearLayout layoutFinish = findViewById(R.id.layoutFinish);
        LinearLayout cancelDl = findViewById(R.id.cancelDl);
        LinearLayout viewVideo = findViewById(R.id.viewVideo);
        LinearLayout deleteVideo = findViewById(R.id.deleteVideo);
        LinearLayout shareWa = findViewById(R.id.shareWa);
        LinearLayout uploadFb = findViewById(R.id.uploadFb);
        LinearLayout uploadYt = findViewById(R.id.uploadYt);
        LinearLayout shareIg = findViewById(R.id.shareIg);
        LinearLayout shareTo = findViewById(R.id.shareTo);

        // The record is read once here, so the chosen layout reflects the state at creation time;
        // the cancel handler re-reads the state itself.
        HashMap<String, String> data = tiktokDlDB.data(dlid);
        final String aweme_id = data.get("aweme_id");
        final String filename = data.get("filename");
        final String savePath = data.get("savePath");
        // A value of "1" means savePath names a document-tree location; any other value selects a
        // plain file-system directory.
        final boolean isUri = data.get("isUri").equals("1");
        // Only the finished state shows the action layout; every other state, including a missing
        // one, falls through to the pending layout.
        if (StringUtils.equals(data.get("state"), TiktokDLServices.DOWNLOAD_FINISH)) {
            layoutFinish.setVisibility(View.VISIBLE);
            viewVideo.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // When showInterstitial returns true, this click does nothing further and the
                    // menu stays open; only a false result dismisses it and starts the detail
                    // fetch.
                    if (!tiktokAds.showInterstitial()) {
                        dismiss();
                        getVideo(aweme_id);
                    }
                }
            });
            deleteVideo.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    if (isUri) {
                        DocumentFile documentFile = tiktokFileUtils.getDocumentFile(savePath);
                        if (documentFile != null) {
                            if (tiktokFileUtils.exists(documentFile, filename)) {
                                tiktokFileUtils.delete(documentFile, filename);
                            }
                        }
                    } else {
                        File file = tiktokFileUtils.file(savePath, filename);
                        if (file != null) {
                            if (tiktokFileUtils.exists(file))
                                file.delete();
                        }
                    }
                    // Runs whether or not a file was found and removed, so the owner is told and
                    // the menu closes in every case.
                    deleteListener.onDelete();
                    dismiss();
                }
            });

            shareWa.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // Unlike the view option, the return value is ignored here, so sharing
                    // proceeds whether or not an ad was shown.
                    tiktokAds.showInterstitial();
                    dismiss();
                    // Targets a fixed app package and activity; the last argument is a display
                    // name passed to the share helper.
                    tiktokShareUtils.sendVideo(dlid, "com.whatsapp", "com.whatsapp.ContactPicker", "Whastapp");
                }
            });

            uploadFb.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    tiktokAds.showInterstitial();
                    dismiss();
                    tiktokShareUtils.sendVideo(dlid, "com.facebook.katana", "com.facebook.composer.shareintent.ImplicitShareIntentHandlerDefaultAlias", "Facebook");
                }
            });

            uploadYt.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    tiktokAds.showInterstitial();
                    dismiss();
                    tiktokShareUtils.sendVideo(dlid, "com.google.android.youtube", "com.google.android.youtube.UploadIntentHandlingActivity", "Youtube");
                }
            });

            shareIg.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    tiktokAds.showInterstitial();
                    dismiss();
                    tiktokShareUtils.sendVideo(dlid, "com.instagram.android", "com.instagram.share.common.ShareHandlerActivity", "Instagram");
                }
            });

            shareTo.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    tiktokAds.showInterstitial();
                    dismiss();
                    // Hands the id to the generic share path instead of a fixed target app.
                    tiktokShareUtils.shareTo(dlid);
                }
            });

        } else {
            layoutPending.setVisibility(View.VISIBLE);
            // Shown each time the menu opens while the download is not finished.
            Toast.makeText(context, context.getResources().getString(R.string.tiktok_download_in_progress), Toast.LENGTH_LONG).show();
            cancelDl.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // The state is read again because the download may have finished after the
                    // menu opened; in that case the tap only closes the menu, with no stop request
                    // and no delete callback.
                    if (!StringUtils.equals(tiktokDlDB.state(dlid), TiktokDLServices.DOWNLOAD_FINISH)) {
                        // The stop request reaches the download service as an intent whose action
                        // selects stopping and whose extra names the download.
                        Intent intent = new Intent(context, TiktokDLServices.class);
                        intent.setAction(TiktokDLServices.DOWNLOAD_STOP);
                        intent.putExtra("dlid", dlid);
                        context.startService(intent);
                        deleteListener.onDelete();
                    }
                    dismiss();
                }
            });
        }
    }

    /**
     * Fetches full details for one video id and opens the viewer screen only when the response
     * holds an aweme_detail object that itself has an aweme_id, passing that object as a JSON
     * string extra. The loading indicator is shown before the request and hidden in both
     * callbacks. A missing body, missing keys or malformed JSON leaves the user with no screen and
     * no message.
     */
    private void getVideo(String aweme_id) {
        tiktokLoading.show();
        // The id is concatenated straight onto the base string, followed by an ampersand and the
        // default query built from the context, so the base must end where the id value belongs.
        String url = TiktokApi.viewSingleVideo() + aweme_id + "&" + TiktokApi.defaultRequest(context);
        // The request carries the stored cookies and runs asynchronously; the callbacks arrive
        // after this method has returned.
        tiktokRetrofit.tiktokCall(url, tiktokConfig.cookies()).enqueue(new Callback<String>() {
            @Override
            public void onResponse(@NonNull Call<String> call, @NonNull Response<String> response) {
                tiktokLoading.hide();
                try {
                    String body = tiktokRetrofit.body(response);
                    if (body != null) {
                        JSONObject jsonObject = new JSONObject(body);
                        if (Json.has(jsonObject, "aweme_detail")) {
                            JSONObject awemeDetail = jsonObject.getJSONObject("aweme_detail");
                            if (Json.has(awemeDetail, "aweme_id")) {
                                Intent intent = new Intent(context, TiktokViewVideo.class);
                                intent.putExtra("json", awemeDetail.toString());
                                context.startActivity(intent);
                                if (activity != null) {
                                    // The transition is applied only when an Activity was
                                    // supplied.
                                    activity.overridePendingTransition(R.anim.fromright, R.anim.toleft);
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
                tiktokLoading.hide();
            }
        });
    }

    /**
     * Lets the owner react after a download's file is removed or a stop request has been sent for
     * it.
     */
    public interface DeleteListener {
        void onDelete();
    }

}
