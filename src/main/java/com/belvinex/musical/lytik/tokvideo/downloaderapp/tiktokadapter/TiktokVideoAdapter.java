/*
 * Shows a growing feed of video JSON objects in a RecyclerView and adds a banner-ad row after
 * every 21 distinct videos. Callers feed items through add(), which skips blank or already-seen
 * ids, appends to jsonArray and notifies the insert, and clear() empties everything. jsonArray
 * holds both video rows and ad rows, and an ad row is a marker object whose aweme_id is "ads". For
 * a video row, onBindViewHolder takes a caption, counts and a thumbnail from whichever fields are
 * present, and a tap opens TiktokViewVideo with the whole JSON unless an interstitial is shown.
 * Animated covers depend on a config flag that is read in the constructor and again by
 * setAnimation().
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
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.facebook.ads.AdSize;
import com.facebook.drawee.backends.pipeline.Fresco;
import com.facebook.drawee.controller.AbstractDraweeController;
import com.facebook.drawee.view.SimpleDraweeView;
import com.belvinex.musical.lytik.tokvideo.downloaderapp.R;
import com.belvinex.musical.lytik.tokvideo.downloaderapp.tiktokactivity.TiktokViewVideo;
import com.belvinex.musical.lytik.tokvideo.downloaderapp.tiktokutils.Json;
import com.belvinex.musical.lytik.tokvideo.downloaderapp.tiktokutils.TiktokAds;
import com.belvinex.musical.lytik.tokvideo.downloaderapp.tiktokutils.TiktokConfig;
import com.belvinex.musical.lytik.tokvideo.downloaderapp.tiktokutils.TiktokUtils;

import java.util.ArrayList;

import org.apache.commons.lang3.StringUtils;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class TiktokVideoAdapter extends RecyclerView.Adapter<TiktokVideoAdapter.ViewHolder> {

    private final Context context;
    /**
     * Mirrors tiktokConfig.animation() == 1 and decides whether dynamic covers play as animations.
     */
    private boolean hasAnimation = false;
    private final TiktokConfig tiktokConfig;
    private final boolean isDark;
    /**
     * Ids already added. It is used to skip duplicates and to count videos when placing ads, and
     * ad rows are never counted here.
     */
    private ArrayList<String> listVideoId;
    /**
     * Holds every row in display order, video objects and ad markers alike. clear() replaces it
     * with a new array rather than emptying it.
     */
    private JSONArray jsonArray;
    /**
     * The jsonArray indexes that hold ad rows, read by isAds().
     */
    private ArrayList<Integer> listAds;
    private final TiktokAds tiktokAds;
    private Activity activity;

    /**
     * tiktokAds may be null, because both the banner call and the click handler check for it.
     */
    public TiktokVideoAdapter(Context context, TiktokAds tiktokAds, boolean isDark) {
        this.tiktokAds = tiktokAds;
        this.context = context;
        this.isDark = isDark;
        listVideoId = new ArrayList<>();
        jsonArray = new JSONArray();
        listAds = new ArrayList<>();
        tiktokConfig = new TiktokConfig(context);

        if (tiktokConfig.animation() == 1) {
            hasAnimation = true;
        }
        try {
            // The cast fails when context is not an Activity, so activity stays null and the fade
            // transition on tap is skipped.
            activity = (Activity) context;
        } catch (ClassCastException e) {
            e.printStackTrace();
        }
    }

    @NonNull
    @Override
    public ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext()).inflate(
                R.layout.tiktok_video_adapter, parent, false);
        return new ViewHolder(view);
    }

    @Override
    public void onBindViewHolder(@NonNull ViewHolder holder, int position) {
        try {
            final JSONObject json = jsonArray.getJSONObject(position);

            // getString throws JSONException when aweme_id is absent, and the outer catch then
            // skips the rest of the bind. A row whose aweme_id is "ads" shows only the banner
            // container.
            if (StringUtils.equals(json.getString("aweme_id"), "ads")) {
                holder.ads.setVisibility(View.VISIBLE);
                holder.content.setVisibility(View.GONE);
                if (tiktokAds != null) {
                    tiktokAds.fbBanner(holder.ads, AdSize.BANNER_HEIGHT_50);
                }
            } else {
                holder.ads.setVisibility(View.GONE);
                holder.content.setVisibility(View.VISIBLE);

                // The caption is chosen in this order: desc, music title, author unique_id, author
                // nickname, then a single space. For example, {"music":{"title":"X"}} shows X. A
                // desc that is present but empty is kept, because only null falls through to the
                // next source.
                String desc = null;
                if (Json.has(json, "desc")) {
                    desc = json.getString("desc");
                }
                if (desc == null) {
                    if (Json.has(json, "music")) {
                        JSONObject jsonObjectMusic = json.getJSONObject("music");
                        if (Json.has(jsonObjectMusic, "title")) {
                            desc = jsonObjectMusic.getString("title");
                        }
                    }
                }
                if (desc == null) {
                    if (Json.has(json, "author")) {
                        JSONObject jsonObjectAuthor = json.getJSONObject("author");
                        if (Json.has(jsonObjectAuthor, "unique_id")) {
                            desc = jsonObjectAuthor.getString("unique_id");
                        }
                        if (desc == null) {
                            if (Json.has(jsonObjectAuthor, "nickname")) {
                                desc = jsonObjectAuthor.getString("nickname");
                            }
                        }
                    }
                }
                if (desc == null) {
                    desc = " ";
                }

                // isDark is fixed for the adapter's lifetime, so recycled holders never need to be
                // set back to light colours.
                if (isDark) {
                    holder.title.setTextColor(context.getResources().getColor(R.color.white));
                    holder.countLike.setTextColor(context.getResources().getColor(R.color.white));
                    holder.countMsg.setTextColor(context.getResources().getColor(R.color.white));
                }

                holder.title.setText(desc);

                // A missing statistics object or missing count leaves 0 before TiktokUtils.kilo
                // formats it.
                int countMsg = 0;
                int countLike = 0;
                if (Json.has(json, "statistics")) {
                    JSONObject jsonObjectStat = json.getJSONObject("statistics");
                    if (Json.has(jsonObjectStat, "comment_count")) {
                        countMsg = jsonObjectStat.getInt("comment_count");
                    }
                    if (Json.has(jsonObjectStat, "digg_count")) {
                        countLike = jsonObjectStat.getInt("digg_count");
                    }
                }
                holder.countMsg.setText(TiktokUtils.kilo(countMsg));
                holder.countLike.setText(TiktokUtils.kilo(countLike));

                // An empty string means no cover was found. Only the first URL of each url_list is
                // used.
                String dynamic_cover = "";
                String origin_cover = "";
                if (Json.has(json, "video")) {
                    JSONObject jsonObjectVideo = json.getJSONObject("video");

                    if (Json.has(jsonObjectVideo, "dynamic_cover")) {
                        JSONObject jsonObjectDynamicCover = jsonObjectVideo.getJSONObject("dynamic_cover");
                        if (Json.has(jsonObjectDynamicCover, "url_list")) {
                            // This local jsonArray hides the adapter's field only inside this
                            // block.
                            JSONArray jsonArray = jsonObjectDynamicCover.getJSONArray("url_list");
                            if (jsonArray.length() > 0) {
                                dynamic_cover = jsonArray.getString(0);
                            }
                        }
                    }

                    if (Json.has(jsonObjectVideo, "origin_cover")) {
                        JSONObject jsonObjectOriginCover = jsonObjectVideo.getJSONObject("origin_cover");
                        if (Json.has(jsonObjectOriginCover, "url_list")) {
                            JSONArray jsonArray = jsonObjectOriginCover.getJSONArray("url_list");
                            if (jsonArray.length() > 0) {
                                origin_cover = jsonArray.getString(0);
                            }
                        }
                    }
                }

                // With animation on, dynamic_cover gets an animated controller. Otherwise
                // origin_cover is shown as a still image, then dynamic_cover as a still when
                // animation is off, and the placeholder when neither exists. For example, with
                // animation on, an empty dynamic_cover and a set origin_cover, origin_cover is
                // shown.
                if (hasAnimation && !dynamic_cover.isEmpty()) {
                    try {
                        Uri videoUri = Uri.parse(dynamic_cover);
                        // setAutoPlayAnimations(true) makes Fresco start the animation as soon as
                        // it loads.
                        AbstractDraweeController controller = Fresco.newDraweeControllerBuilder()
                                .setUri(videoUri)
                                .setAutoPlayAnimations(true)
                                .build();
                        holder.thumbnail.setController(controller);
                    } catch (Exception e) {
                        // Any failure while parsing the URI or building the controller falls back
                        // to the bundled placeholder.
                        holder.thumbnail.setImageResource(R.drawable.thumbnail);
                    }
                } else if (!origin_cover.isEmpty()) {
                    try {
                        Uri videoUri = Uri.parse(origin_cover);
                        holder.thumbnail.setImageURI(videoUri);
                    } catch (Exception e) {
                        holder.thumbnail.setImageResource(R.drawable.thumbnail);
                    }
                } else if (!hasAnimation && !dynamic_cover.isEmpty()) {
                    try {
                        Uri videoUri = Uri.parse(dynamic_cover);
                        holder.thumbnail.setImageURI(videoUri);
                    } catch (Exception e) {
                        holder.thumbnail.setImageResource(R.drawable.thumbnail);
                    }
                } else {
                    holder.thumbnail.setImageResource(R.drawable.thumbnail);
                }

                holder.content.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        // The video opens unless showInterstitial() returns true, so a tap that
                        // shows an interstitial does not navigate. Without tiktokAds it opens.
                        if (tiktokAds == null || !tiktokAds.showInterstitial()) {
                            Intent intent = new Intent(context, TiktokViewVideo.class);
                            // The whole item JSON is passed as a string, so the next screen gets
                            // the same fields bound here.
                            intent.putExtra("json", json.toString());
                            context.startActivity(intent);
                            if (activity != null) {
                                activity.overridePendingTransition(R.anim.fade_in, R.anim.fade_out);
                            }
                        }
                    }
                });
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    public boolean isAds (int pos) {
        // The stored indexes stay valid because rows are only ever appended, and clear() empties
        // this list together with jsonArray.
        return listAds.contains(pos);
    }

    @Override
    public int getItemCount() {
        // Ad rows are counted too, because they live in jsonArray.
        return jsonArray.length();
    }

    /**
     * Null or empty ids and repeated ids are ignored. For example, the 21st video goes to index
     * 20 and its ad to 21; the 42nd video goes to index 42 and its ad to 43.
     */
    public void add(JSONObject json, String id) {
        try {
            if (id != null && !id.isEmpty()) {
                if (!listVideoId.contains(id)) {
                    // pos is the index the video takes, read before put() appends it.
                    int pos = jsonArray.length();
                    jsonArray.put(json);
                    notifyItemInserted(pos);
                    // The id is recorded before the modulo test, so the test sees the count that
                    // includes this video.
                    listVideoId.add(id);

                    // The test counts listVideoId rather than jsonArray, so ad rows already
                    // inserted do not shift the every-21st-video spacing.
                    if (listVideoId.size() % 21 == 0) {
                        JSONObject jsonObject = new JSONObject();
                        jsonObject.put("aweme_id", "ads");
                        jsonArray.put(jsonObject);

                        // The ad marker was appended right after the video, so its index is one
                        // more than the video's.
                        pos = pos + 1;
                        listAds.add(pos);
                        notifyItemInserted(pos);
                    }
                }
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    public void clear () {
        // No per-item removals are notified, so notifyDataSetChanged is what tells the
        // RecyclerView that every row is gone.
        jsonArray = new JSONArray();
        listVideoId.clear();
        listAds.clear();
        notifyDataSetChanged();
    }

    public class ViewHolder extends RecyclerView.ViewHolder {

        private final RelativeLayout content;
        private final LinearLayout ads;
        private final TextView title, countMsg, countLike;
        private final SimpleDraweeView thumbnail;

        private ViewHolder(View itemView) {
            super(itemView);
            content = itemView.findViewById(R.id.content);
            ads = itemView.findViewById(R.id.ads);
            title = itemView.findViewById(R.id.title);
            thumbnail = itemView.findViewById(R.id.thumbnail);
            countMsg = itemView.findViewById(R.id.countMsg);
            countLike = itemView.findViewById(R.id.countLike);
        }
    }

    /**
     * Re-reads the config flag. It affects only rows bound afterwards, because nothing here
     * notifies the RecyclerView.
     */
    public void setAnimation() {
        if (tiktokConfig.animation() == 1) {
            hasAnimation = true;
        } else {
            hasAnimation = false;
        }
    }
}
