/*
 * Shows saved downloads as rows of caption and image, from a list of string maps read once from
 * TiktokDlDB.downloadList() when the adapter is built. The config's animation flag, also read
 * once, decides whether an animated preview (played through an autoplaying Fresco controller) is
 * tried before the still thumbnail. Tapping a row shows an interstitial and opens a
 * TiktokMenuViewDl menu for that row's dlid, passing along the shared helpers. When the menu
 * reports a delete, remove drops the record from the database and from the in-memory list, then
 * notifies the RecyclerView. The list changes only through remove, so it and the database stay in
 * step row by row.
 */
package com.belvinex.musical.lytik.tokvideo.downloaderapp.tiktokadapter;

import android.content.Context;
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
import com.belvinex.musical.lytik.tokvideo.downloaderapp.tiktokactivity.TiktokDownload;
import com.belvinex.musical.lytik.tokvideo.downloaderapp.tiktokapi.TiktokRetrofit;
import com.belvinex.musical.lytik.tokvideo.downloaderapp.tiktokdb.TiktokDlDB;
import com.belvinex.musical.lytik.tokvideo.downloaderapp.tiktokpopup.TiktokMenuViewDl;
import com.belvinex.musical.lytik.tokvideo.downloaderapp.tiktokutils.TiktokAds;
import com.belvinex.musical.lytik.tokvideo.downloaderapp.tiktokutils.TiktokConfig;
import com.belvinex.musical.lytik.tokvideo.downloaderapp.tiktokutils.TiktokFileUtils;
import com.belvinex.musical.lytik.tokvideo.downloaderapp.tiktokutils.TiktokLoading;
import com.belvinex.musical.lytik.tokvideo.downloaderapp.tiktokutils.TiktokShareUtils;

import java.util.ArrayList;
import java.util.HashMap;

public class TiktokDownloadAdapter extends RecyclerView.Adapter<TiktokDownloadAdapter.ViewHolder> {

    private final Context context;
    private final TiktokDlDB tiktokDlDB;
    /**
     * True only when config.animation() returned exactly 1 at construction; later config changes
     * do not reach this adapter.
     */
    private boolean animation = false;
    /**
     * In-memory copy of the download records; its index is the adapter position, and remove keeps
     * it aligned with the database.
     */
    private final ArrayList<HashMap<String,String>> downloadDBList;
    private final TiktokDownload tiktokDownload;
    private final TiktokAds tiktokAds;
    private final TiktokShareUtils tiktokShareUtils;
    private final TiktokLoading tiktokLoading;
    private final TiktokRetrofit tiktokRetrofit;
    private final TiktokFileUtils tiktokFileUtils;
    private final TiktokConfig tiktokConfig;

    public TiktokDownloadAdapter(Context context,
                                 TiktokDlDB tiktokDlDB,
                                 TiktokAds tiktokAds,
                                 TiktokDownload tiktokDownload,
                                 TiktokConfig tiktokConfig,
                                 TiktokRetrofit tiktokRetrofit,
                                 TiktokLoading tiktokLoading,
                                 TiktokFileUtils tiktokFileUtils,
                                 TiktokShareUtils tiktokShareUtils) {
        this.tiktokAds = tiktokAds;
        this.context = context;
        this.tiktokDlDB = tiktokDlDB;
        this.tiktokConfig = tiktokConfig;
        // The config must be non-null here, because this call runs before any other field is used.
        if (this.tiktokConfig.animation() == 1){
            animation = true;
        }
        this.downloadDBList = tiktokDlDB.downloadList();
        this.tiktokFileUtils = tiktokFileUtils;
        this.tiktokRetrofit = tiktokRetrofit;
        this.tiktokLoading = tiktokLoading;
        this.tiktokShareUtils = tiktokShareUtils;
        this.tiktokDownload = tiktokDownload;
    }

    @Override
    @NonNull
    public ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.tiktok_download_adapter, parent, false);
        return new ViewHolder(view);
    }

    @Override
    public void onBindViewHolder(@NonNull final ViewHolder holder, final int i) {
        int position = holder.getLayoutPosition();

        // Each map is expected to carry dlid, caption, previewUri and thumbnailUri; the two URIs
        // must be non-null, because isEmpty is called on them below.
        HashMap<String, String> map = downloadDBList.get(position);

        final String dlid = map.get("dlid");
        final String caption = map.get("caption");
        String previewUri = map.get("previewUri");
        String thumbnailUri = map.get("thumbnailUri");

        holder.title.setText(caption);

        // With animation on, the order is preview (animated), then thumbnail, then the bundled
        // placeholder; with it off, thumbnail, then preview as a still image, then the
        // placeholder. e.g. animation on with an empty previewUri and a set thumbnailUri shows the
        // still thumbnail.
        if (animation){
            if (!previewUri.isEmpty()){
                // Any exception while parsing the URI or building the controller falls back to the
                // placeholder drawable instead of failing the bind.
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

        // A new listener replaces the old one on each bind; it captures this row's dlid and
        // holder, so a recycled holder acts on its current row.
        holder.root.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                tiktokAds.showInterstitial();

                // The menu gets the same database, config and helper instances this adapter holds,
                // so its changes act on the same storage.
                TiktokMenuViewDl menuView = new TiktokMenuViewDl(
                        context,
                        tiktokDownload,
                        dlid,
                        tiktokRetrofit,
                        tiktokConfig,
                        tiktokDlDB,
                        tiktokShareUtils,
                        tiktokFileUtils,
                        tiktokLoading,
                        tiktokAds);

                // The menu only signals the delete; removing the row from the database and the
                // list happens here through remove.
                menuView.onDelete(new TiktokMenuViewDl.DeleteListener() {
                    @Override
                    public void onDelete() {
                        // the position bound earlier may be stale after other removals
                        int currentPosition = holder.getAdapterPosition();
                        if (currentPosition != RecyclerView.NO_POSITION) {
                            remove(dlid,currentPosition);
                        }
                    }
                });

                menuView.show();
            }
        });
    }

    @Override
    public int getItemCount() {
        return downloadDBList.size();
    }

    /**
     * Deletes the record from the database first; if the list index is already gone, the caught
     * IndexOutOfBoundsException still leaves the database delete done.
     */
    private void remove(String dlid, int position){
        tiktokDlDB.delete(dlid);

        try{
            downloadDBList.remove(position);
        } catch (IndexOutOfBoundsException e){
            e.printStackTrace();
        }

        // Removing the first row or emptying the list triggers a full refresh; otherwise only the
        // single row is animated out. e.g. 3 rows, remove at 2 gives notifyItemRemoved(2), while
        // removing at 0 refreshes everything.
        if (getItemCount() == 0 || position == 0){
            notifyDataSetChanged();
        } else {
            notifyItemRemoved(position);
        }
    }

    /**
     * Caches the row's image, caption and clickable root once per inflated layout.
     */
    public class ViewHolder extends RecyclerView.ViewHolder {
        private final SimpleDraweeView thumbnail;
        private final TextView title;
        private final RelativeLayout root;

        private ViewHolder(View view) {
            super(view);
            thumbnail = view.findViewById(R.id.thumbnail);
            title = view.findViewById(R.id.title);
            root = view.findViewById(R.id.root);
        }
    }
}
