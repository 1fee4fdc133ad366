/*
 * Lists saved history entries in a RecyclerView and, on a row tap, fetches the full video details
 * over the network and opens the video screen. Rows come from TiktokHistoryDB.list(), which is
 * loaded once in the constructor and reloaded only by clear(). Each bound row picks its image from
 * the stored preview and thumbnail URIs, depending on the animation setting read at construction.
 * A tap goes through TiktokAds first. Then getVideo shows the loading indicator, enqueues the
 * request and, when the response holds a usable aweme_detail, starts TiktokViewVideo with it.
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
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.facebook.drawee.backends.pipeline.Fresco;
import com.facebook.drawee.controller.AbstractDraweeController;
import com.facebook.drawee.view.SimpleDraweeView;
import com.belvinex.musical.lytik.tokvideo.downloaderapp.R;
import com.belvinex.musical.lytik.tokvideo.downloaderapp.tiktokactivity.TiktokViewVideo;
import com.belvinex.musical.lytik.tokvideo.downloaderapp.tiktokapi.TiktokApi;
import com.belvinex.musical.lytik.tokvideo.downloaderapp.tiktokapi.TiktokRetrofit;
import com.belvinex.musical.lytik.tokvideo.downloaderapp.tiktokdb.TiktokHistoryDB;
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

public class TiktokHistoryAdapter extends RecyclerView.Adapter<TiktokHistoryAdapter.ViewHolder> {

    private final Context context;
    private final TiktokHistoryDB tiktokHistoryDB;
    private final TiktokRetrofit tiktokRetrofit;
    private final TiktokAds tiktokAds;
    private final TiktokLoading tiktokLoading;
    private final TiktokConfig tiktokConfig;
    /**
     * Stays null when the context is not an Activity, and then the slide transition after starting
     * the video screen is skipped.
     */
    private Activity activity;
    /**
     * Each map is one entry, read by the keys aweme_id, caption, previewUri and thumbnailUri;
     * clear() replaces the list rather than editing it.
     */
    private ArrayList<HashMap<String, String>> list;
    /**
     * True only when the config's animation value is exactly 1; any other value shows still
     * images.
     */
    private boolean hasAnimation = false;

    public TiktokHistoryAdapter(Context context, TiktokHistoryDB tiktokHistoryDB, TiktokRetrofit tiktokRetrofit,
                                TiktokConfig tiktokConfig, TiktokLoading tiktokLoading, TiktokAds tiktokAds) {
        this.context = context;
        this.tiktokHistoryDB = tiktokHistoryDB;
        this.list = tiktokHistoryDB.list();
        this.tiktokAds = tiktokAds;
        this.tiktokRetrofit = tiktokRetrofit;
        this.tiktokLoading = tiktokLoading;
        this.tiktokConfig = tiktokConfig;
        if (tiktokConfig.animation() == 1) {
            hasAnimation = true;
        }

        try {
            activity = (Activity) context;
        } catch (ClassCastException e) {
            e.printStackTrace();
        }
    }

    @NonNull
    @Override
    public ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        final View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.tiktok_history_adapter, parent, false);
        return new ViewHolder(view);
    }

    @Override
    public void onBindViewHolder(@NonNull ViewHolder holder, int position) {
        final HashMap<String, String> map = list.get(position);
        final String aweme_id = map.get("aweme_id");
        final String caption = map.get("caption");
        final String previewUri = map.get("previewUri");
        final String thumbnailUri = map.get("thumbnailUri");

        holder.title.setText(caption);

        // Image choice in order: the animated preview when animation is on, else the still
        // thumbnail, else the preview as a still image, else the bundled placeholder. For example,
        // with animation off, previewUri "p" and thumbnailUri "", the third branch shows "p"
        // without animating. An exception while setting a URI also falls back to the placeholder.
        if (hasAnimation && !previewUri.isEmpty()) {
            try {
                final Uri uri = Uri.parse(previewUri);
                final AbstractDraweeController controller = Fresco.newDraweeControllerBuilder()
                        .setUri(uri)
                        .setAutoPlayAnimations(true)
                        .build();
                holder.thumbnail.setController(controller);
            } catch (Exception e) {
                holder.thumbnail.setImageResource(R.drawable.thumbnail);
            }
        } else if (!thumbnailUri.isEmpty()) {
            try {
                final Uri uri = Uri.parse(thumbnailUri);
                holder.thumbnail.setImageURI(uri);
            } catch (Exception e) {
                holder.thumbnail.setImageResource(R.drawable.thumbnail);
            }
        } else if (!hasAnimation && !previewUri.isEmpty()) {
            try {
                final Uri uri = Uri.parse(previewUri);
                holder.thumbnail.setImageURI(uri);
            } catch (Exception e) {
                holder.thumbnail.setImageResource(R.drawable.thumbnail);
            }
        } else {
            holder.thumbnail.setImageResource(R.drawable.thumbnail);
        }

        // aweme_id is captured at bind time, so a recycled row opens the entry it was last bound
        // to.
        holder.root.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The video is fetched only when showInterstitial returns false; a true result
                // ends the tap without a request.
                if (!tiktokAds.showInterstitial()) {
                    getVideo(aweme_id);
                }
            }
        });
    }

    @Override
    public int getItemCount() {
        return list.size();
    }

    /**
     * Re-reads the whole list from the database and redraws every row, so the list shows whatever
     * the database now holds.
     */
    public void clear() {
        list = tiktokHistoryDB.list();
        notifyDataSetChanged();
    }

    private void getVideo(String aweme_id) {
        tiktokLoading.show();
        // The id is appended directly after viewSingleVideo(), followed by "&" and the default
        // request parameters; the configured cookies are sent with the call.
        final String link = TiktokApi.viewSingleVideo() + aweme_id + "&" + TiktokApi.defaultRequest(context);
        tiktokRetrofit.tiktokCall(link, tiktokConfig.cookies()).enqueue(new Callback<String>() {
            @Override
            public void onResponse(@NonNull Call<String> call, @NonNull Response<String> response) {
                // Both callbacks hide the loading indicator first, so it never stays up after the
                // request ends, whatever the outcome.
                tiktokLoading.hide();
                try {
                    final String body = tiktokRetrofit.body(response);
                    // The screen opens only when the body is non-null, has aweme_detail, and that
                    // object has aweme_id; any other response ends silently with nothing shown.
                    if (body != null) {
                        final JSONObject jsonObject = new JSONObject(body);
                        if (Json.has(jsonObject, "aweme_detail")) {
                            final JSONObject data = jsonObject.getJSONObject("aweme_detail");
                            if (Json.has(data, "aweme_id")) {
                                final Intent intent = new Intent(context, TiktokViewVideo.class);
                                // The whole aweme_detail object is passed as a JSON string under
                                // the extra key json.
                                intent.putExtra("json", data.toString());
                                context.startActivity(intent);

                                if (activity != null) {
                                    activity.overridePendingTransition(R.anim.fromright, R.anim.toleft);
                                }
                            }
                        }
                    }
                } catch (JSONException e) {
                    // Malformed JSON is only logged; the user sees the loading indicator go away
                    // and nothing else.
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
     * Holds the row's clickable root, its caption text and its Fresco image view, looked up once
     * per inflated row.
     */
    public class ViewHolder extends RecyclerView.ViewHolder {
        private final RelativeLayout root;
        private final TextView title;
        private final SimpleDraweeView thumbnail;

        private ViewHolder(View v) {
            super(v);
            root = v.findViewById(R.id.root);
            title = v.findViewById(R.id.title);
            thumbnail = v.findViewById(R.id.thumbnail);
        }
    }

}
