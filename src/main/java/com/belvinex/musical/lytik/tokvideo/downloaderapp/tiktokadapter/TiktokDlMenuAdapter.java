/*
 * Lists the quality variants of one video inside a dialog, one row per element of the JSONArray
 * given to the constructor. A row whose object has bit_rate, gear_name, quality_type and play_addr
 * gets a title built from the gear name and a formatted bit rate, plus a click handler. That
 * handler shows an interstitial, dismisses the host dialog and opens a TiktokDlOption popup for
 * the chosen object, together with the video's id, caption and image URIs. All inputs are fixed at
 * construction, so the item count is always the array's length.
 */
package com.belvinex.musical.lytik.tokvideo.downloaderapp.tiktokadapter;

import android.app.Dialog;
import android.content.Context;
import android.support.annotation.NonNull;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.belvinex.musical.lytik.tokvideo.downloaderapp.R;
import com.belvinex.musical.lytik.tokvideo.downloaderapp.tiktokpopup.TiktokDlOption;
import com.belvinex.musical.lytik.tokvideo.downloaderapp.tiktokutils.Json;
import com.belvinex.musical.lytik.tokvideo.downloaderapp.tiktokutils.TiktokAds;
import com.belvinex.musical.lytik.tokvideo.downloaderapp.tiktokutils.TiktokUtils;

import org.apache.commons.lang3.StringUtils;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class TiktokDlMenuAdapter extends RecyclerView.Adapter<TiktokDlMenuAdapter.ViewHolder> {

    private final Context context;
    /**
     * Holds the caller's array reference; this adapter never changes it.
     */
    private final JSONArray jsonArray;
    private final String aweme_id;
    private final String caption;
    private final String previewUri;
    private final String thumbnailUri;
    /**
     * Dismissed on each click of a complete row, before the option popup appears.
     */
    private final Dialog dialog;
    private final TiktokAds tiktokAds;

    public TiktokDlMenuAdapter(Context context,
                               Dialog dialog,
                               JSONArray jsonArray,
                               String aweme_id,
                               String caption,
                               String previewUri,
                               String thumbnailUri,
                               TiktokAds tiktokAds) {
        this.context = context;
        this.dialog = dialog;
        this.jsonArray = jsonArray;
        this.aweme_id = aweme_id;
        this.caption = caption;
        this.previewUri = previewUri;
        this.thumbnailUri = thumbnailUri;
        this.tiktokAds = tiktokAds;
    }

    @Override
    @NonNull
    public ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.tiktok_dl_menu_adapter, parent, false);
        return new ViewHolder(view);
    }

    @Override
    public void onBindViewHolder(@NonNull ViewHolder holder, int position) {
        try {

            // Final so the anonymous click listener can capture the row's object.
            final JSONObject jsonObject = jsonArray.getJSONObject(position);
            // A row missing any of these four keys stays blank and opens nothing, a recycled
            // holder being cleared first.
            holder.title.setText("");
            holder.root.setOnClickListener(null);
            // quality_type and play_addr are only checked for here; the whole object, with them,
            // goes to TiktokDlOption.
            if (Json.has(jsonObject,"bit_rate") &&
                    Json.has(jsonObject,"gear_name") &&
                    Json.has(jsonObject,"quality_type") &&
                    Json.has(jsonObject,"play_addr")){
                // If bit_rate or gear_name has the wrong type, the JSONException skips the rest,
                // and the row stays cleared from the two lines above.
                String bit_rate = TiktokUtils.bitRate(jsonObject.getLong("bit_rate"));
                String gear_name = jsonObject.getString("gear_name");

                // e.g. "normal_720" becomes "Normal_720", then "Normal 720p"; capitalize only
                // uppercases the first character.
                gear_name  = StringUtils.capitalize(gear_name);
                gear_name = gear_name.replace("_"," ") + "p";

                String title = gear_name + " (" + bit_rate + ")";
                holder.title.setText(title);

                holder.root.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // Order per click: interstitial request, dialog dismissal, then the new
                        // popup is built and shown for the captured object.
                        tiktokAds.showInterstitial();
                        dialog.dismiss();
                        TiktokDlOption tiktokDlOption = new TiktokDlOption(
                                context,
                                jsonObject,
                                aweme_id,
                                caption,
                                previewUri,
                                thumbnailUri,
                                tiktokAds);
                        tiktokDlOption.show();
                    }
                });

            }

        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    @Override
    public int getItemCount() {
        return jsonArray.length();
    }

    /**
     * Caches the row's clickable root and its title view.
     */
    public class ViewHolder extends RecyclerView.ViewHolder {
        private final RelativeLayout root;
        private final TextView title;

        private ViewHolder(View view) {
            super(view);
            root = view.findViewById(R.id.root);
            title = view.findViewById(R.id.title);
        }
    }
}
