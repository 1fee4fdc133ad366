/*
 * A dialog that shows the entries of a JSON array as a vertical list. It keeps the video's id,
 * caption, preview and thumbnail URIs and the ad helper from the constructor. When onCreate builds
 * the view, it hands all of them, along with the dialog itself, to TiktokDlMenuAdapter.
 */
package com.belvinex.musical.lytik.tokvideo.downloaderapp.tiktokpopup;

import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.Window;

import com.belvinex.musical.lytik.tokvideo.downloaderapp.R;
import com.belvinex.musical.lytik.tokvideo.downloaderapp.tiktokadapter.TiktokDlMenuAdapter;
import com.belvinex.musical.lytik.tokvideo.downloaderapp.tiktokutils.TiktokAds;

import org.json.JSONArray;

public class TiktokDlMenu extends Dialog {
    private final Context context;
    private final JSONArray jsonArray;
    private final String aweme_id;
    private final String caption;
    private final String thumbnailUri;
    private final String previewUri;
    private final TiktokAds tiktokAds;

    public TiktokDlMenu(@NonNull Context context, JSONArray jsonArray, String aweme_id, String caption, String previewUri, String thumbnailUri, TiktokAds tiktokAds) {
        super(context);
        this.context = context;
        this.jsonArray = jsonArray;
        this.aweme_id = aweme_id;
        this.caption = caption;
        this.previewUri = previewUri;
        this.thumbnailUri = thumbnailUri;
        this.tiktokAds = tiktokAds;

    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // requestWindowFeature has to run before setContentView, because Android throws if a
        // window feature is requested after the content is set.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.tiktok_dl_menu);

        RecyclerView recyclerView = findViewById(R.id.recyclerView);
        recyclerView.setLayoutManager(new LinearLayoutManager(context, LinearLayoutManager.VERTICAL, false));
        // The adapter gets this dialog as well as the data, so rows can refer back to the dialog
        // that holds them.
        TiktokDlMenuAdapter tiktokDlMenuAdapter = new TiktokDlMenuAdapter(context, this, jsonArray, aweme_id, caption, previewUri, thumbnailUri, tiktokAds);
        recyclerView.setAdapter(tiktokDlMenuAdapter);


    }

}
