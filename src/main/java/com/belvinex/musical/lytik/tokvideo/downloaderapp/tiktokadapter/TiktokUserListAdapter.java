/*
 * Shows the saved user records from TiktokUserDB as a list of cards. The constructor reads the
 * record list once from tiktokUserDB.list(), and the adapter shows and trims that same list, so
 * records saved later appear only in a new adapter. Tapping a card calls showInterstitial() and
 * then opens TiktokViewUser for that record. The delete icon removes the record from the database
 * and from the list, then notifies the RecyclerView.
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
import android.widget.ImageView;
import android.widget.TextView;

import com.facebook.drawee.view.SimpleDraweeView;
import com.belvinex.musical.lytik.tokvideo.downloaderapp.R;
import com.belvinex.musical.lytik.tokvideo.downloaderapp.tiktokactivity.TiktokViewUser;
import com.belvinex.musical.lytik.tokvideo.downloaderapp.tiktokdb.TiktokUserDB;
import com.belvinex.musical.lytik.tokvideo.downloaderapp.tiktokutils.TiktokAds;

import java.util.ArrayList;
import java.util.HashMap;

public class TiktokUserListAdapter extends RecyclerView.Adapter<TiktokUserListAdapter.ViewHolder> {

    private final Context context;
    private final TiktokUserDB tiktokUserDB;
    /**
     * Each row maps "uid", "title", "avatar", "short_id" and "location" to strings, and remove()
     * deletes rows from it by position.
     */
    private final ArrayList<HashMap<String, String>> list;
    private final TiktokAds tiktokAds;
    private Activity activity;

    public TiktokUserListAdapter(Context context, TiktokUserDB tiktokUserDB, TiktokAds tiktokAds) {
        this.context = context;
        this.tiktokUserDB = tiktokUserDB;
        this.tiktokAds = tiktokAds;
        list = this.tiktokUserDB.list();
        try {
            // The cast fails when context is not an Activity, so activity stays null and the slide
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
                R.layout.tiktok_user_list_adapter, parent, false);
        return new ViewHolder(view);
    }

    @Override
    public void onBindViewHolder(@NonNull final ViewHolder holder, int position) {
        // Reads the row at the holder's current adapter position instead of the position argument.
        final int pos = holder.getAdapterPosition();
        HashMap<String, String> map = list.get(pos);

        String uid = map.get("uid");
        String title = map.get("title");
        String avatar = map.get("avatar");
        String short_id = map.get("short_id");
        String location = map.get("location");

        holder.thumbnail.setImageURI(avatar);
        holder.title.setText(title);
        holder.shortId.setText(short_id);
        // An empty location is replaced by the uid, so the third text line is not left blank.
        if (!location.isEmpty()) {
            holder.location.setText(location);
        } else {
            holder.location.setText(uid);
        }

        holder.cardView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The result of showInterstitial() is not checked, so the user page opens whether
                // or not an ad was shown.
                tiktokAds.showInterstitial();
                Intent intent = new Intent(context, TiktokViewUser.class);
                // The uid is sent under the extra key "aweme_id".
                intent.putExtra("aweme_id", uid);
                context.startActivity(intent);
                if (activity != null) {
                    activity.overridePendingTransition(R.anim.fromright, R.anim.toleft);
                }
            }
        });

        holder.delete.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The position is read at click time, not at bind time, because earlier removals
                // shift the rows that remain.
                remove(uid, holder.getAdapterPosition());
            }
        });
    }

    @Override
    public int getItemCount() {
        return list.size();
    }

    private void remove (String uid, int pos) {
        // The database row is deleted first. If pos is out of range, for example NO_POSITION (-1)
        // while the row is animating out, the catch skips the list removal.
        tiktokUserDB.delete(uid);

        try {
            list.remove(pos);
        } catch (IndexOutOfBoundsException e) {
            e.printStackTrace();
        }

        // Removing the first row, or the last one left, redraws the whole list. Any other removal
        // animates just that one row.
        if (getItemCount() == 0 || pos == 0) {
            notifyDataSetChanged();
        } else {
            notifyItemRemoved(pos);
        }
    }

    public class ViewHolder extends RecyclerView.ViewHolder {
        private final CardView cardView;
        private final SimpleDraweeView thumbnail;
        private final ImageView delete;
        private final TextView title, shortId, location;

        private ViewHolder(View itemView) {
            super(itemView);
            thumbnail = itemView.findViewById(R.id.thumbnail);
            delete = itemView.findViewById(R.id.delete);
            title = itemView.findViewById(R.id.title);
            shortId = itemView.findViewById(R.id.shortId);
            location = itemView.findViewById(R.id.location);
            cardView = itemView.findViewById(R.id.cardView);
        }
    }
}
