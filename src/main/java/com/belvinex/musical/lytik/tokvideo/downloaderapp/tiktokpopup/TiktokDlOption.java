/*
 * A per-quality download dialog for one video. onCreate reads quality_type and play_addr.url_list
 * from the JSON object and splits the URLs into a watermarked one (host api.tiktokv.com) and a
 * plain one. It then builds a download id and file name from aweme_id, the quality and a 0/1
 * watermark flag. The watermark checkbox and the click handlers share the mutable fields videoUrl,
 * dlid, filename and hasFinish, so a button always acts on the latest choice. The download and
 * share buttons show an interstitial and dismiss the dialog. Then they either share a file that
 * already finished or call startDl, which adds a TiktokDlDB row, starts TiktokDLServices and opens
 * TiktokDlProgress.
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
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.LinearLayout;
import android.widget.Toast;

import com.belvinex.musical.lytik.tokvideo.downloaderapp.R;
import com.belvinex.musical.lytik.tokvideo.downloaderapp.tiktokdb.TiktokDlDB;
import com.belvinex.musical.lytik.tokvideo.downloaderapp.tiktokservices.TiktokDLServices;
import com.belvinex.musical.lytik.tokvideo.downloaderapp.tiktokutils.TiktokAds;
import com.belvinex.musical.lytik.tokvideo.downloaderapp.tiktokutils.TiktokConfig;
import com.belvinex.musical.lytik.tokvideo.downloaderapp.tiktokutils.TiktokDlUtils;
import com.belvinex.musical.lytik.tokvideo.downloaderapp.tiktokutils.TiktokShareUtils;

import org.apache.commons.lang3.StringUtils;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class TiktokDlOption extends Dialog {
    private final Context context;
    private final JSONObject jsonObject;
    private final String aweme_id;
    private final String caption;
    private final String previewUri;
    private final String thumbnailUri;
    private final TiktokDlUtils tiktokDlUtils;
    private final TiktokAds tiktokAds;
    private final TiktokConfig tiktokConfig;
    private final TiktokShareUtils tiktokShareUtils;
    private final TiktokDlDB tiktokDlDB;
    /**
     * videoUrl, dlid and filename are set in onCreate and overwritten on each checkbox toggle.
     */
    private String videoUrl;
    private String dlid;
    /**
     * The quality is part of dlid and filename, so each quality of a video gets its own row and
     * file.
     */
    private int qualityType;
    /**
     * hasFinish is true when the database state for the current dlid is DOWNLOAD_FINISH. The share
     * buttons use it to choose between sending the stored file and downloading first.
     */
    private boolean hasFinish = false;
    private String filename;


    public TiktokDlOption(@NonNull Context context, JSONObject jsonObject, String aweme_id, String caption, String previewUri, String thumbnailUri, TiktokAds tiktokAds) {
        super(context);
        this.context = context;
        this.jsonObject = jsonObject;
        this.aweme_id = aweme_id;
        this.caption = caption;
        this.previewUri = previewUri;
        this.thumbnailUri = thumbnailUri;
        this.tiktokAds = tiktokAds;
        // Each dialog builds its own helpers from the same context.
        this.tiktokConfig = new TiktokConfig(context);
        this.tiktokDlUtils = new TiktokDlUtils(context);
        this.tiktokShareUtils = new TiktokShareUtils(context);
        this.tiktokDlDB = new TiktokDlDB(context);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.tiktok_dl_option);

        LinearLayout download = findViewById(R.id.download);
        LinearLayout shareWa = findViewById(R.id.shareWa);
        LinearLayout uploadFb = findViewById(R.id.uploadFb);
        LinearLayout uploadYt = findViewById(R.id.uploadYt);
        LinearLayout shareIg = findViewById(R.id.shareIg);
        LinearLayout shareTo = findViewById(R.id.shareTo);
        LinearLayout copyLink = findViewById(R.id.copyLink);
        CheckBox checkboxWatermark = findViewById(R.id.checkboxWatermark);


        try {
            // If any required key is missing, a JSONException jumps to the catch at the end, and
            // none of the buttons get listeners.
            qualityType = jsonObject.getInt("quality_type");
            JSONArray urlList = jsonObject.getJSONObject("play_addr").getJSONArray("url_list");
            // The first URL is the starting default; an empty list throws here and also ends in
            // the catch.
            videoUrl = urlList.getString(0);

            String videoUrlWatermark = null;
            String videoUrlNonWatermark = null;

            // Each URL is stripped of "&watermark=1" and sorted by host, and if several share a
            // host class the later one wins. For example, [x on api.tiktokv.com, y elsewhere]
            // gives watermark = x and plain = y.
            for (int i = 0; i < urlList.length(); i++) {
                String url = urlList.getString(i).replace("&watermark=1", "");

                if (StringUtils.equals(Uri.parse(url).getHost(), "api.tiktokv.com")) {
                    videoUrlWatermark = url;
                } else {
                    videoUrlNonWatermark = url;
                }
            }

            // For example, aweme_id "123" with quality 2 gives dlid "123_2_0" and file
            // "123_2_0.mp4". The suffix _1 instead marks the watermarked variant.
            dlid = aweme_id + "_" + qualityType + "_0";
            filename = aweme_id + "_" + qualityType + "_0" + ".mp4";

            // The checkbox becomes clickable and takes the saved watermark preference only when a
            // watermarked URL was found. Otherwise it keeps its state from the layout.
            if (videoUrlWatermark != null) {
                checkboxWatermark.setClickable(true);
                checkboxWatermark.setChecked(tiktokConfig.watermark());
            }

            if (checkboxWatermark.isChecked()) {
                dlid = aweme_id + "_" + qualityType + "_1";
                filename = aweme_id + "_" + qualityType + "_1" + ".mp4";
                // The flag removed in the loop is appended again, so the watermarked variant asks
                // for the watermark.
                videoUrl = videoUrlWatermark + "&watermark=1";

            } else {
                dlid = aweme_id + "_" + qualityType + "_0";
                filename = aweme_id + "_" + qualityType + "_0" + ".mp4";
                // When unchecked, the plain URL is preferred, then the watermarked URL without the
                // flag. If neither was found, the first list entry from above is kept.
                if (videoUrlNonWatermark != null) {
                    videoUrl = videoUrlNonWatermark;
                } else if (videoUrlWatermark != null) {
                    videoUrl = videoUrlWatermark;
                }
            }


            // These copies are effectively final so the anonymous listener can capture them.
            String finalVideoUrlWatermark = videoUrlWatermark;
            String finalVideoUrlNonWatermark = videoUrlNonWatermark;
            // Each toggle rewrites videoUrl, dlid, filename and hasFinish together. The click
            // handlers read these fields at click time, so they always use the latest choice.
            checkboxWatermark.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                @Override
                public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                    if (isChecked) {
                        videoUrl = finalVideoUrlWatermark + "&watermark=1";
                        dlid = aweme_id + "_" + qualityType + "_1";
                        filename = aweme_id + "_" + qualityType + "_1" + ".mp4";

                    } else {
                        if (finalVideoUrlNonWatermark != null) {
                            videoUrl = finalVideoUrlNonWatermark;
                        } else if (finalVideoUrlWatermark != null) {
                            videoUrl = finalVideoUrlWatermark;
                        }
                        dlid = aweme_id + "_" + qualityType + "_0";
                        filename = aweme_id + "_" + qualityType + "_0" + ".mp4";
                    }
                    // This is recomputed because the toggle changed dlid, and the _0 and _1
                    // variants are separate rows with separate states. A null state compares
                    // unequal, so hasFinish becomes false.
                    hasFinish = StringUtils.equals(tiktokDlDB.state(dlid), TiktokDLServices.DOWNLOAD_FINISH);

                }
            });


            // The save location and whether it is a tree URI are read once when the dialog opens,
            // and every startDl call uses the same values.
            final String savePath = tiktokConfig.savePath();
            final boolean isUri = tiktokConfig.treeUri();
            // hasFinish starts from the database row for the dlid chosen when the dialog opens.
            final String dbState = tiktokDlDB.state(dlid);

            if (dbState != null && StringUtils.equals(dbState, TiktokDLServices.DOWNLOAD_FINISH))
                hasFinish = true;

            if (videoUrl != null) {
                download.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        // The dialog is dismissed before startDl runs. startDl only uses the
                        // context and the fields, not this dialog's views.
                        tiktokAds.showInterstitial();
                        dismiss();
                        // The size starts at 0 because it is not yet known, and actionType 0 means
                        // download without a follow-up share.
                        startDl(dlid, aweme_id, videoUrl, caption, previewUri, thumbnailUri, filename, savePath, isUri, 0L, 0);
                    }
                });

                // The share buttons send the stored file directly when the download already
                // finished. Otherwise they start it with actionType 1 to 5, so TiktokDlProgress
                // runs the matching share once it finishes. Download alone uses 0.
                shareWa.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        tiktokAds.showInterstitial();
                        dismiss();
                        if (hasFinish) {
                            tiktokShareUtils.sendVideo(dlid, "com.whatsapp", "com.whatsapp.ContactPicker", "Whastapp");
                        } else {
                            startDl(dlid, aweme_id, videoUrl, caption, previewUri, thumbnailUri, filename, savePath, isUri, 0L, 1);
                        }
                    }
                });

                uploadFb.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        tiktokAds.showInterstitial();
                        dismiss();
                        if (hasFinish) {
                            tiktokShareUtils.sendVideo(dlid, "com.facebook.katana", "com.facebook.composer.shareintent.ImplicitShareIntentHandlerDefaultAlias", "Facebook");
                        } else {
                            startDl(dlid, aweme_id, videoUrl, caption, previewUri, thumbnailUri, filename, savePath, isUri, 0L, 2);
                        }
                    }
                });

                uploadYt.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        tiktokAds.showInterstitial();
                        dismiss();
                        if (hasFinish) {
                            tiktokShareUtils.sendVideo(dlid, "com.google.android.youtube", "com.google.android.youtube.UploadIntentHandlingActivity", "Youtube");
                        } else {
                            startDl(dlid, aweme_id, videoUrl, caption, previewUri, thumbnailUri, filename, savePath, isUri, 0L, 3);
                        }
                    }
                });

                shareIg.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        tiktokAds.showInterstitial();
                        dismiss();
                        if (hasFinish) {
                            tiktokShareUtils.sendVideo(dlid, "com.instagram.android", "com.instagram.share.common.ShareHandlerActivity", "Instagram");
                        } else {
                            startDl(dlid, aweme_id, videoUrl, caption, previewUri, thumbnailUri, filename, savePath, isUri, 0L, 4);
                        }
                    }
                });

                shareTo.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        tiktokAds.showInterstitial();
                        dismiss();
                        if (hasFinish) {
                            // Unlike the other share buttons, this one names no target app and
                            // passes only the dlid.
                            tiktokShareUtils.shareTo(dlid);
                        } else {
                            startDl(dlid, aweme_id, videoUrl, caption, previewUri, thumbnailUri, filename, savePath, isUri, 0L, 5);
                        }
                    }
                });


                // This copies the current remote videoUrl as text, not the file. It shows no
                // interstitial and starts no download.
                copyLink.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        dismiss();
                        ClipboardManager clipboard = (ClipboardManager) context.getSystemService(Context.CLIPBOARD_SERVICE);
                        ClipData clip = ClipData.newPlainText("Musically Downloader", videoUrl);
                        if (clip != null && clipboard != null) {
                            clipboard.setPrimaryClip(clip);

                            Toast.makeText(context, context.getResources().getString(R.string.tiktok_copy_clipboard_success), Toast.LENGTH_LONG).show();
                        } else {
                            Toast.makeText(context, context.getResources().getString(R.string.tiktok_copy_clipboard_failed), Toast.LENGTH_LONG).show();
                        }
                    }
                });
            }
        } catch (JSONException e) {
            // Only a stack trace is printed, so the dialog stays open with whatever listeners were
            // set before the failure.
            e.printStackTrace();
        }


    }


    /**
     * If a live row for dlid (finished or under way) exists, only a progress dialog is shown, and
     * no second service start or row is created; a failed or stopped row is dropped and the
     * download starts again. A new row is added first, because the validator and the service
     * look it up by dlid. The service is started and the progress dialog shown only if the
     * validator passes (it may have removed the row).
     */
    private void startDl(String dlid, String aweme_id, String videoUrl, String caption, String previewUri, String thumbnailUri, String filename, String savePath, boolean isUri, Long size, int actionType) {
        if (tiktokDlUtils.exists(dlid)) {
            TiktokDlProgress tiktokDlProgress = new TiktokDlProgress(context, dlid, tiktokShareUtils, actionType);
            tiktokDlProgress.show();
        } else {
            // The passed size (0 from every caller here) is stored as the row's initial size.
            tiktokDlDB.add(dlid, aweme_id, videoUrl, caption,
                    previewUri, thumbnailUri, filename, savePath, isUri, size);

            if (tiktokDlUtils.validator(dlid)) {
                Intent dlService = new Intent(context, TiktokDLServices.class);
                dlService.setAction(TiktokDLServices.DOWNLOAD_START);
                dlService.putExtra("dlid", dlid);
                // The intent carries only the dlid, and the service gets the rest from the row
                // added above.
                context.startService(dlService);
                // actionType travels to the progress dialog, which runs the matching share when
                // the finish broadcast arrives.
                TiktokDlProgress tiktokDlProgress = new TiktokDlProgress(context, dlid, tiktokShareUtils, actionType);
                tiktokDlProgress.show();
            }
        }
    }

}
