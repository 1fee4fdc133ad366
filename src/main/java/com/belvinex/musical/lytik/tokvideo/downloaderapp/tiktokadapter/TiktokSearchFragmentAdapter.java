/*
 * Shows search results from a JSON array in which each element is a user, a hashtag or a music
 * entry, and opens the matching detail screen when a card is tapped. onBindViewHolder resets the
 * recycled row and decides the kind from the key the element carries. It then fills the image,
 * title and subtitle, falling back between alternative fields, and installs a click listener that
 * captures the ids it needs. Each click calls showInterstitial without checking its result, then
 * starts TiktokViewUser, TiktokViewTag or TiktokViewMusic with extras. The array is held by
 * reference and is never changed here.
 */
package com.belvinex.musical.lytik.tokvideo.downloaderapp.tiktokadapter;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.support.annotation.NonNull;
import android.support.v7.widget.CardView;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.facebook.drawee.view.SimpleDraweeView;
import com.belvinex.musical.lytik.tokvideo.downloaderapp.R;
import com.belvinex.musical.lytik.tokvideo.downloaderapp.tiktokactivity.TiktokViewMusic;
import com.belvinex.musical.lytik.tokvideo.downloaderapp.tiktokactivity.TiktokViewTag;
import com.belvinex.musical.lytik.tokvideo.downloaderapp.tiktokactivity.TiktokViewUser;
import com.belvinex.musical.lytik.tokvideo.downloaderapp.tiktokutils.Json;
import com.belvinex.musical.lytik.tokvideo.downloaderapp.tiktokutils.TiktokAds;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class TiktokSearchFragmentAdapter extends RecyclerView.Adapter<TiktokSearchFragmentAdapter.ViewHolder> {
    private final TiktokAds tiktokAds;
    /**
     * Both the row count and the row contents come from this array; an element that is not a JSON
     * object makes binding that row throw, and the error is logged.
     */
    private final JSONArray jsonArray;
    private final Context context;
    /**
     * Null when the context is not an Activity, and then the slide transition after a click is
     * skipped.
     */
    private Activity activity;

    public TiktokSearchFragmentAdapter(Context context, JSONArray jsonArray, TiktokAds tiktokAds) {
        this.context = context;
        this.jsonArray = jsonArray;
        this.tiktokAds = tiktokAds;

        try {
            activity = (Activity) context;
        } catch (ClassCastException e) {
            e.printStackTrace();
        }
    }

    @NonNull
    @Override
    public ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        final View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.tiktok_search_fragment_adapter, parent, false);
        return new ViewHolder(view);
    }

    @Override
    public void onBindViewHolder(@NonNull ViewHolder holder, int position) {
        try {
            final JSONObject jsonObject = jsonArray.getJSONObject(position);
            // A recycled row is cleared first, so a row that is not bound below keeps nothing of
            // the previous item, and a row without an image shows its placeholder.
            holder.title.setText("");
            holder.subtitle.setText("");
            holder.thumbnail.setImageURI((String) null);
            holder.cardView.setOnClickListener(null);
            // Keys are checked in the order user_info, challenge_info, id_str. An element with
            // none of them stays blank.
            if (Json.has(jsonObject, "user_info")) {
                final JSONObject data = jsonObject.getJSONObject("user_info");
                // A user without uid gets no image, text or click handler, only the cleared row.
                if (Json.has(data, "uid")) {
                    final String uid = data.getString("uid");
                    // The user icon shows until the avatar loads, and it stays if no avatar URL is
                    // found.
                    holder.thumbnail.getHierarchy().setPlaceholderImage(R.drawable.user_icon);
                    String url = null;
                    // Only the first url_list entry is taken, because the loop breaks after one
                    // pass. An empty array leaves url null, so the next size is tried, in the
                    // order thumb, medium, larger.
                    if (Json.has(data, "avatar_thumb")) {
                        JSONObject avatar = data.getJSONObject("avatar_thumb");
                        if (Json.has(avatar, "url_list")) {
                            JSONArray url_list = avatar.getJSONArray("url_list");
                            for (int j = 0; j < url_list.length(); j++) {
                                url = url_list.getString(j);
                                break;
                            }
                        }
                    }

                    // Any non-null url stops the fallback, even an empty string. For example, a
                    // thumb url_list of [""] leaves url as "", medium and larger are skipped, and
                    // the check below sets no image.
                    if (url == null && Json.has(data, "avatar_medium")) {
                        JSONObject avatar = data.getJSONObject("avatar_medium");
                        if (Json.has(avatar, "url_list")) {
                            JSONArray url_list = avatar.getJSONArray("url_list");
                            for (int j = 0; j < url_list.length(); j++) {
                                url = url_list.getString(j);
                                break;
                            }
                        }
                    }

                    if (url == null && Json.has(data, "avatar_larger")) {
                        JSONObject avatar = data.getJSONObject("avatar_larger");
                        if (Json.has(avatar, "url_list")) {
                            JSONArray url_list = avatar.getJSONArray("url_list");
                            for (int j = 0; j < url_list.length(); j++) {
                                url = url_list.getString(j);
                                break;
                            }
                        }
                    }

                    if (url != null && !url.isEmpty()) {
                        holder.thumbnail.setImageURI(url);
                    }

                    // The title falls back from nickname to unique_id, then short_id, then the uid
                    // itself, so it is never null.
                    String title = null;
                    if (Json.has(data, "nickname")) {
                        title = data.getString("nickname");
                    }

                    if (title == null && Json.has(data, "unique_id")) {
                        title = data.getString("unique_id");
                    }

                    if (title == null && Json.has(data, "short_id")) {
                        title = data.getString("short_id");
                    }

                    if (title == null) {
                        title = uid;
                    }
                    holder.title.setText(title);

                    // The signature is optional; without it the subtitle is empty.
                    String subtitle = "";
                    if (Json.has(data, "signature")) {
                        subtitle = data.getString("signature");
                    }
                    holder.subtitle.setText(subtitle);

                    holder.cardView.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View view) {
                            // The interstitial result is not checked here, so the user screen
                            // opens either way.
                            tiktokAds.showInterstitial();
                            final Intent intent = new Intent(context, TiktokViewUser.class);
                            // The user's uid is sent under the extra key aweme_id.
                            intent.putExtra("aweme_id", uid);
                            context.startActivity(intent);

                            if (activity != null) {
                                activity.overridePendingTransition(R.anim.fromright, R.anim.toleft);
                            }
                        }
                    });
                }
            } else if (Json.has(jsonObject, "challenge_info")) {
                final JSONObject data = jsonObject.getJSONObject("challenge_info");
                // A hashtag needs both cha_name and cid; otherwise the row stays cleared and
                // cannot be tapped.
                if (Json.has(data, "cha_name") && Json.has(data, "cid")) {
                    final String cid = data.getString("cid");
                    // Hashtags always show the bundled icon and load no network image.
                    holder.thumbnail.setImageResource(R.drawable.hashtag_icon);
                    final String cha_name = data.getString("cha_name");
                    holder.title.setText(cha_name);
                    // Without user_count the subtitle reads "0 Joined " with a trailing space;
                    // with it, for example, a user_count of 1200 gives "1200 Joined".
                    String subtitle = "0 Joined ";
                    if (Json.has(data, "user_count")) {
                        subtitle = data.getString("user_count") + " Joined";
                    }
                    holder.subtitle.setText(subtitle);

                    holder.cardView.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View view) {
                            tiktokAds.showInterstitial();
                            final Intent intent = new Intent(context, TiktokViewTag.class);
                            intent.putExtra("ch_id", cid);
                            // The tag screen title is the name with "#" in front, so cha_name
                            // "dance" becomes "#dance".
                            intent.putExtra("title", "#" + cha_name);
                            context.startActivity(intent);

                            if (activity != null) {
                                activity.overridePendingTransition(R.anim.fromright, R.anim.toleft);
                            }
                        }
                    });
                }
            } else if (Json.has(jsonObject, "id_str")) {
                final String id_str = jsonObject.getString("id_str");
                holder.thumbnail.getHierarchy().setPlaceholderImage(R.drawable.music_icon);
                // Cover sizes are tried in the order thumb, medium, large, hd, each taking only
                // the first url_list entry. Unlike the avatar, any non-null url, even an empty
                // one, is passed to the image view.
                String url = null;

                if (Json.has(jsonObject, "cover_thumb")) {
                    JSONObject avatar = jsonObject.getJSONObject("cover_thumb");
                    if (Json.has(avatar, "url_list")) {
                        JSONArray url_list = avatar.getJSONArray("url_list");
                        for (int j = 0; j < url_list.length(); j++) {
                            url = url_list.getString(j);
                            break;
                        }
                    }
                }

                if (url == null && Json.has(jsonObject, "cover_medium")) {
                    JSONObject avatar = jsonObject.getJSONObject("cover_medium");
                    if (Json.has(avatar, "url_list")) {
                        JSONArray url_list = avatar.getJSONArray("url_list");
                        for (int j = 0; j < url_list.length(); j++) {
                            url = url_list.getString(j);
                            break;
                        }
                    }
                }

                if (url == null && Json.has(jsonObject, "cover_large")) {
                    JSONObject avatar = jsonObject.getJSONObject("cover_large");
                    if (Json.has(avatar, "url_list")) {
                        JSONArray url_list = avatar.getJSONArray("url_list");
                        for (int j = 0; j < url_list.length(); j++) {
                            url = url_list.getString(j);
                            break;
                        }
                    }
                }

                if (url == null && Json.has(jsonObject, "cover_hd")) {
                    JSONObject avatar = jsonObject.getJSONObject("cover_hd");
                    if (Json.has(avatar, "url_list")) {
                        JSONArray url_list = avatar.getJSONArray("url_list");
                        for (int j = 0; j < url_list.length(); j++) {
                            url = url_list.getString(j);
                            break;
                        }
                    }
                }

                if (url != null) {
                    holder.thumbnail.setImageURI(url);
                }

                String title = "";
                if (Json.has(jsonObject, "title")) {
                    title = jsonObject.getString("title");
                }

                // The defaults are an empty title and "0 Used"; a user_count of 35 gives "35
                // Used".
                String subtitle = "0 Used";
                if (Json.has(jsonObject, "user_count")) {
                    subtitle = jsonObject.getString("user_count") + " Used";
                }

                holder.title.setText(title);
                holder.subtitle.setText(subtitle);

                // Copied to a final local because the listener captures it and title is reassigned
                // above.
                final String finalTitle = title;
                holder.cardView.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        tiktokAds.showInterstitial();
                        final Intent intent = new Intent(context, TiktokViewMusic.class);
                        intent.putExtra("music_id", id_str);
                        intent.putExtra("title", finalTitle);
                        context.startActivity(intent);

                        if (activity != null) {
                            activity.overridePendingTransition(R.anim.fromright, R.anim.toleft);
                        }
                    }
                });
            }
        } catch (JSONException e) {
            // A JSONException at any step is logged and stops the rest of the bind, so the row
            // keeps what was already set, at least the cleared state.
            e.printStackTrace();
        }
    }

    @Override
    public int getItemCount() {
        return jsonArray.length();
    }

    /**
     * Holds the tappable card, the image view and the two text lines of one row.
     */
    public class ViewHolder extends RecyclerView.ViewHolder {
        private final CardView cardView;
        private final SimpleDraweeView thumbnail;
        private final TextView title, subtitle;

        private ViewHolder(View v) {
            super(v);
            cardView = v.findViewById(R.id.cardView);
            thumbnail = v.findViewById(R.id.thumbnail);
            title = v.findViewById(R.id.title);
            subtitle = v.findViewById(R.id.subtitle);
        }
    }
}
