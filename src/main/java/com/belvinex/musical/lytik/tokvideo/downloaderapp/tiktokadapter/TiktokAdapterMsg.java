/*
 * Shows a growing list of message-like JSON objects in a RecyclerView, one card per object with an
 * avatar, a display name, a formatted date and a text. Items enter only through add, which drops
 * null, empty or already-seen ids, appends the object to the backing JSONArray and notifies an
 * insertion at the old end, so adapter positions equal array indices. onBindViewHolder reads the
 * object at its position and picks each field through a chain of fallbacks. setMute stores a color
 * that is applied to each card bound after it.
 */
package com.belvinex.musical.lytik.tokvideo.downloaderapp.tiktokadapter;

import android.content.Context;
import android.support.annotation.NonNull;
import android.support.v7.widget.CardView;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.facebook.drawee.view.SimpleDraweeView;
import com.belvinex.musical.lytik.tokvideo.downloaderapp.R;
import com.belvinex.musical.lytik.tokvideo.downloaderapp.tiktokutils.Json;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class TiktokAdapterMsg extends RecyclerView.Adapter<TiktokAdapterMsg.ViewHolder> {

    private final Context context;
    /**
     * Backing data, only ever appended to by add, so its index is the adapter position and its
     * length is the item count.
     */
    private final JSONArray jsonArray;
    /**
     * -1 means no card color has been set; binding applies the color only when it differs from -1,
     * so a color whose ARGB int is -1 (opaque white) leaves backgrounds untouched.
     */
    private int mute = -1;
    /**
     * Ids already accepted, kept in the same order as jsonArray; contains is a linear scan, so the
     * duplicate check grows with the list.
     */
    private final ArrayList<String> listId;

    public TiktokAdapterMsg(Context context) {
        this.context = context;
        this.jsonArray = new JSONArray();
        listId = new ArrayList<>();
    }

    @Override
    @NonNull
    public ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.tiktok_adapter_msg, parent, false);
        return new ViewHolder(view);
    }

    @Override
    public void onBindViewHolder(@NonNull ViewHolder holder, int position) {
        try {

            // Once set, the color is applied on every bind, and recycled cards keep it.
            if (mute != -1){
                holder.cardView.setBackgroundColor(mute);
            }

            // Any JSONException from here on ends binding at once through the catch below, so
            // views not yet reached keep what they showed before.
            JSONObject jsonObject = jsonArray.getJSONObject(position);

            // Null marks "not found yet"; each later fallback runs only while its value is still
            // null.
            String url = null;
            String username = null;
            String date = "";
            String msg = "";

            // The avatar is the first entry of the first non-empty url_list among avatar_thumb,
            // avatar_medium and avatar_larger, in that order; e.g. an empty thumb list with medium
            // ["a","b"] gives "a".
            if (Json.has(jsonObject,"user")){
                JSONObject jsonObjectUser = jsonObject.getJSONObject("user");
                if (Json.has(jsonObjectUser,"avatar_thumb")){
                    JSONObject jsonObjectAvatar = jsonObjectUser.getJSONObject("avatar_thumb");
                    if (Json.has(jsonObjectAvatar,"url_list")){
                        JSONArray jsonArrayAvatar = jsonObjectAvatar.getJSONArray("url_list");
                        if (jsonArrayAvatar.length() > 0){
                            url = jsonArrayAvatar.getString(0);
                        }
                    }
                }

                if (url == null){
                    if (Json.has(jsonObjectUser,"avatar_medium")) {
                        JSONObject jsonObjectAvatar = jsonObjectUser.getJSONObject("avatar_medium");
                        if (Json.has(jsonObjectAvatar,"url_list")){
                            JSONArray jsonArrayAvatar = jsonObjectAvatar.getJSONArray("url_list");
                            if (jsonArrayAvatar.length() > 0){
                                url = jsonArrayAvatar.getString(0);
                            }
                        }
                    }
                }

                if (url == null){
                    if (Json.has(jsonObjectUser,"avatar_larger")) {
                        JSONObject jsonObjectAvatar = jsonObjectUser.getJSONObject("avatar_larger");
                        if (Json.has(jsonObjectAvatar,"url_list")){
                            JSONArray jsonArrayAvatar = jsonObjectAvatar.getJSONArray("url_list");
                            if (jsonArrayAvatar.length() > 0){
                                url = jsonArrayAvatar.getString(0);
                            }
                        }
                    }
                }

                // The name falls back from nickname to unique_id, short_id and uid; a nickname
                // present but empty yields "" rather than null, so the later keys are not tried.
                if (Json.has(jsonObjectUser,"nickname")) {
                    username = jsonObjectUser.getString("nickname");
                }

                if (username == null){
                    if (Json.has(jsonObjectUser,"unique_id")) {
                        username = jsonObjectUser.getString("unique_id");
                    }
                }

                if (username == null){
                    if (Json.has(jsonObjectUser,"short_id")) {
                        username = jsonObjectUser.getString("short_id");
                    }
                }

                if (username == null){
                    if (Json.has(jsonObjectUser,"uid")) {
                        username = jsonObjectUser.getString("uid");
                    }
                }
            }

            // Both branches set an image, so a recycled holder never keeps the previous row's
            // avatar; the user_icon drawable stands in when no URL was found.
            if (url != null){
                holder.thumbnail.setImageURI(url);
            } else {
                holder.thumbnail.setImageResource(R.drawable.user_icon);
            }

            // A missing name is shown as a single space.
            if (username == null){
                username = " ";
            }

            holder.username.setText(username);

            // Without create_time the date stays "", which also clears text left in a recycled
            // holder.
            if (Json.has(jsonObject,"create_time")){
                // create_time is in seconds, e.g. 1600000000 becomes 1600000000000 ms. "HH" is
                // 24-hour, so 13:05 and 01:05 stay apart, in the device time zone.
                long timestamps = jsonObject.getLong("create_time") * 1000L;
                date = new SimpleDateFormat("dd/MM/yy HH:mm", Locale.US).format(new Date(timestamps));
            }

            holder.date.setText(date);

            if (Json.has(jsonObject,"text")){
                msg = jsonObject.getString("text");
            }

            holder.msg.setText(msg);

        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    @Override
    public int getItemCount() {
        return jsonArray.length();
    }

    /**
     * Appends one row keyed by id; the id is supplied by the caller and not read from jsonObject,
     * and a null, empty or repeated id leaves the list and the view unchanged.
     */
    public void add(JSONObject jsonObject, String id){
        if (id == null){
            return;
        }

        if (id.isEmpty()){
            return;
        }

        if (listId.contains(id)){
            return;
        }

        // The old length is the index the new element takes; e.g. with 3 items the put lands at 3
        // and notifyItemInserted(3) matches it.
        int lastLength = jsonArray.length();
        jsonArray.put(jsonObject);
        notifyItemInserted(lastLength);
        listId.add(id);
    }

    /**
     * Only stores the color and notifies nothing, so cards already on screen change only when they
     * are rebound.
     */
    public void setMute(int color) {
        mute = color;
    }

    /**
     * Looks up the card's five views once per inflated layout, so binding does no findViewById
     * calls.
     */
    public class ViewHolder extends RecyclerView.ViewHolder {
        private final SimpleDraweeView thumbnail;
        private final TextView username;
        private final TextView date;
        private final TextView msg;
        private final CardView cardView;

        public ViewHolder(View view) {
            super(view);
            thumbnail = view.findViewById(R.id.thumbnail);
            username = view.findViewById(R.id.username);
            date = view.findViewById(R.id.date);
            msg = view.findViewById(R.id.msg);
            cardView = view.findViewById(R.id.cardView);
        }
    }
}
