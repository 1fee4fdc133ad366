/*
 * Lists favorite videos, read once from TiktokFavoriteDB.list() as string maps, showing each row's
 * caption and an image picked from its preview and thumbnail URIs according to the config's
 * animation flag. Tapping a row fetches that video's full details over Retrofit, but only when
 * showInterstitial returns false. A response whose aweme_detail holds an aweme_id starts
 * TiktokViewVideo with that JSON as a string extra. The delete icon removes the favorite from the
 * database and from the in-memory list and notifies the RecyclerView. A shared loading indicator
 * is shown before each request and hidden in both the response and the failure callback.
 */
package com.belvinex.musical.lytik.tokvideo.downloaderapp.tiktokadapter;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.support.annotation.NonNull;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.facebook.drawee.backends.pipeline.Fresco;
import com.facebook.drawee.controller.AbstractDraweeController;
import com.facebook.drawee.view.SimpleDraweeView;
import com.belvinex.musical.lytik.tokvideo.downloaderapp.R;
import com.belvinex.musical.lytik.tokvideo.downloaderapp.tiktokactivity.TiktokViewVideo;
import com.belvinex.musical.lytik.tokvideo.downloaderapp.tiktokapi.TiktokApi;
import com.belvinex.musical.lytik.tokvideo.downloaderapp.tiktokapi.TiktokRetrofit;
import com.belvinex.musical.lytik.tokvideo.downloaderapp.tiktokdb.TiktokFavoriteDB;
import com.belvinex.musical.lytik.tokvideo.downloaderapp.tiktokutils.Json;
import com.belvinex.musical.lytik.tokvideo.downloaderapp.tiktokutils.TiktokAds;
import com.belvinex.musical.lytik.tokvideo.downloaderapp.tiktokutils.TiktokConfig;
import com.belvinex.musical.lytik.tokvideo.downloaderapp.tiktokutils.TiktokLoading;

import java.util.ArrayList;
import java.util.HashMap;

import org.json.JSONException;
import org.json.JSONObject;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

public class TiktokFavoriteAdapter extends RecyclerView.Adapter<TiktokFavoriteAdapter.ViewHolder> {

    private final Context context;
    private final TiktokFavoriteDB tiktokFavoriteDB;
    private final TiktokAds tiktokAds;
    /**
     * In-memory favorites; its index is the adapter position, and remove keeps it aligned with the
     * database.
     */
    private ArrayList<HashMap<String,String>> list;
    private final TiktokRetrofit tiktokRetrofit;
    private final TiktokLoading tiktokLoading;
    /**
     * True only when config.animation() returned exactly 1 at construction.
     */
    private boolean hasAnimation = false;
    /**
     * Null when the context is not an Activity; the screen transition after opening a video is
     * then skipped.
     */
    private Activity activity;
    private final TiktokConfig tiktokConfig;

    public TiktokFavoriteAdapter(Context context,
                                 TiktokFavoriteDB tiktokFavoriteDB,
                                 TiktokRetrofit tiktokRetrofit,
                                 TiktokConfig tiktokConfig,
                                 TiktokLoading tiktokLoading,
                                 TiktokAds tiktokAds) {
        this.context = context;
        this.tiktokFavoriteDB = tiktokFavoriteDB;
        this.list = tiktokFavoriteDB.list();
        this.tiktokAds = tiktokAds;
        this.tiktokRetrofit = tiktokRetrofit;
        this.tiktokLoading = tiktokLoading;
        this.tiktokConfig = tiktokConfig;

        if (this.tiktokConfig.animation() == 1){
            hasAnimation = true;
        }

        // A non-Activity context only logs the ClassCastException; the adapter still works,
        // without custom transitions.
        try {
            activity = (Activity)context;
        } catch (ClassCastException e){
            e.printStackTrace();
        }
    }

    @Override
    @NonNull
    public ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.tiktok_favorite_adapter, parent, false);
        return new ViewHolder(view);
    }

    @Override
    public void onBindViewHolder(@NonNull final ViewHolder holder, final int i) {

        int position = holder.getAdapterPosition();
        // Each map needs non-null previewUri and thumbnailUri, because isEmpty is called on both
        // below.
        HashMap<String, String> map = list.get(position);

        final String aweme_id = map.get("aweme_id");
        final String caption = map.get("caption");
        String previewUri = map.get("previewUri");
        String thumbnailUri = map.get("thumbnailUri");

        holder.title.setText(caption);

        // With animation on, the order is preview (autoplaying), then thumbnail, then the
        // placeholder; with it off, thumbnail, then preview as a still, then the placeholder. Each
        // failure also falls back to the placeholder drawable.
        if (hasAnimation){
            if (!previewUri.isEmpty()){
                try {
                    Uri uri = Uri.parse(previewUri);

                    AbstractDraweeController controller = Fresco.newDraweeControllerBuilder()
                            .setUri(uri)
                            .setAutoPlayAnimations(true)
                            .build();
                    holder.thumbnail.setController(controller);

                } catch (Exception e){
                    holder.thumbnail.setImageResource(R.drawable.thumbnail);
                }
            } else {
                if (!thumbnailUri.isEmpty()) {
                    try {
                        Uri uri = Uri.parse(thumbnailUri);
                        holder.thumbnail.setImageURI(uri);
                    } catch (Exception e){
                        holder.thumbnail.setImageResource(R.drawable.thumbnail);
                    }
                } else {
                    holder.thumbnail.setImageResource(R.drawable.thumbnail);
                }
            }
        } else {
            if (!thumbnailUri.isEmpty()) {
                try {
                    Uri uri = Uri.parse(thumbnailUri);
                    holder.thumbnail.setImageURI(uri);
                } catch (Exception e){
                    holder.thumbnail.setImageResource(R.drawable.thumbnail);
                }
            } else {
                if (!previewUri.isEmpty()){
                    try {
                        Uri uri = Uri.parse(previewUri);
                        holder.thumbnail.setImageURI(uri);
                    } catch (Exception e){
                        holder.thumbnail.setImageResource(R.drawable.thumbnail);
                    }
                } else {
                    holder.thumbnail.setImageResource(R.drawable.thumbnail);
                }
            }
        }

        holder.root.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // When showInterstitial returns true, this tap shows the ad and does not fetch the
                // video.
                if (!tiktokAds.showInterstitial()){
                    getVideo(aweme_id);
                }
            }
        });

        holder.delete.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The return value is ignored here, so the favorite is removed whether or not an
                // ad appears.
                tiktokAds.showInterstitial();
                // the position bound earlier may be stale after other removals
                int currentPosition = holder.getAdapterPosition();
                if (currentPosition != RecyclerView.NO_POSITION) {
                    remove(aweme_id,currentPosition);
                }
            }
        });
    }

    @Override
    public int getItemCount() {
        return list.size();
    }

    /**
     * Deletes the favorite from the database first; a list index that is already gone only logs,
     * and the database delete stands.
     */
    private void remove(String aweme_id, int position){
        tiktokFavoriteDB.delete(aweme_id);
        try {
            list.remove(position);
        } catch (IndexOutOfBoundsException e){
            e.printStackTrace();
        }
        // Removing the first row or emptying the list refreshes everything; any other position
        // animates a single removal, e.g. position 3 gives notifyItemRemoved(3).
        if (getItemCount() == 0 || position == 0){
            notifyDataSetChanged();
        } else {
            notifyItemRemoved(position);
        }
    }

    /**
     * Builds the request URL from the single-video prefix, the id, "&" and the default request
     * parameters, then sends it with the config's cookies; the call is asynchronous, so the method
     * returns at once.
     */
    private void getVideo(String aweme_id){
        tiktokLoading.show();
        String singleVideo = TiktokApi.viewSingleVideo() + aweme_id + "&" + TiktokApi.defaultRequest(context);
        Call<String> call = tiktokRetrofit.tiktokCall(singleVideo,tiktokConfig.cookies());
        call.enqueue(new Callback<String>() {
            @Override
            public void onResponse(@NonNull Call<String> call, @NonNull Response<String> response) {
                // Hidden first, so the indicator clears on every response path, including a null
                // body or a JSON error.
                tiktokLoading.hide();
                try {
                    String text = tiktokRetrofit.body(response);
                    // A null body ends the call quietly, and no screen opens.
                    if (text == null){
                        return;
                    }
                    JSONObject mainJson = new JSONObject(text);
                    // The viewer opens only when aweme_detail exists and itself contains aweme_id;
                    // any other shape does nothing.
                    if (Json.has(mainJson,"aweme_detail")){
                        JSONObject jsonObject = mainJson.getJSONObject("aweme_detail");
                        if (Json.has(jsonObject,"aweme_id")){
                            Intent tiktokViewVideo = new Intent(context, TiktokViewVideo.class);
                            // The whole detail object travels as a JSON string under the "json"
                            // extra.
                            tiktokViewVideo.putExtra("json",jsonObject.toString());
                            context.startActivity(tiktokViewVideo);
                            if (activity != null){
                                activity.overridePendingTransition(R.anim.fromright, R.anim.toleft);
                            }
                        }
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }

            @Override
            public void onFailure(@NonNull Call<String> call, @NonNull Throwable t) {
                // A failed request only hides the indicator; nothing else signals the failure.
                tiktokLoading.hide();
            }
        });
    }

    /**
     * Caches the row's image, caption, delete icon and clickable root.
     */
    public class ViewHolder extends RecyclerView.ViewHolder {
        private final SimpleDraweeView thumbnail;
        private final TextView title;
        private final ImageView delete;
        private final RelativeLayout root;

        private ViewHolder(View view) {
            super(view);
            root = view.findViewById(R.id.root);
            title = view.findViewById(R.id.title);
            thumbnail = view.findViewById(R.id.thumbnail);
            delete = view.findViewById(R.id.delete);
        }
    }
}
