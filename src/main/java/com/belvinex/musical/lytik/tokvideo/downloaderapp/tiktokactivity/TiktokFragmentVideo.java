/*
 * Loads pages of videos for a user, a music track or a tag into a three-column grid, where ad rows
 * span the full width. The "type" and "id" arguments choose the endpoint, and getVideo builds the
 * request URL with the current cursor and enqueues it. Its callback appends each video, saves the
 * next cursor and sets loadmore when the server reports more. A scroll listener calls getVideo
 * again near the end of the list, with loadmore and onLoading keeping it to one request at a time.
 * setTiktokAds has to run before onCreateView, since the adapter takes tiktokAds when it is built.
 */
package com.belvinex.musical.lytik.tokvideo.downloaderapp.tiktokactivity;

import android.content.Context;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.v4.app.Fragment;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import com.belvinex.musical.lytik.tokvideo.downloaderapp.R;
import com.belvinex.musical.lytik.tokvideo.downloaderapp.tiktokadapter.TiktokVideoAdapter;
import com.belvinex.musical.lytik.tokvideo.downloaderapp.tiktokapi.TiktokApi;
import com.belvinex.musical.lytik.tokvideo.downloaderapp.tiktokapi.TiktokRetrofit;
import com.belvinex.musical.lytik.tokvideo.downloaderapp.tiktokutils.Json;
import com.belvinex.musical.lytik.tokvideo.downloaderapp.tiktokutils.TiktokAds;
import com.belvinex.musical.lytik.tokvideo.downloaderapp.tiktokutils.TiktokConfig;
import com.belvinex.musical.lytik.tokvideo.downloaderapp.tiktokutils.TiktokLoading;
import com.belvinex.musical.lytik.tokvideo.downloaderapp.tiktokutils.TiktokUtils;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

public class TiktokFragmentVideo extends Fragment {
    /**
     * Holds the loaded videos and decides which positions are ad rows.
     */
    private TiktokVideoAdapter tiktokVideoAdapter;
    private GridLayoutManager gridLayoutManager;
    /**
     * loadmore becomes true only after a response reports has_more == 1; onLoading is true from
     * the enqueue until either callback runs.
     */
    private boolean loadmore = false, onLoading = false;
    /**
     * max_cursor starts at "0" for the first page and is replaced by the cursor each paged
     * response returns.
     */
    private String id, max_cursor = "0";
    /**
     * Selects which endpoint getVideo builds its URL for.
     */
    private int type;
    private TiktokLoading tiktokLoading;
    private TiktokRetrofit tiktokRetrofit;
    private TiktokConfig tiktokConfig;
    private TiktokAds tiktokAds;

    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.tiktok_fragment_video, container, false);
        Context context = getContext();
        tiktokConfig = new TiktokConfig(context);
        tiktokRetrofit = new TiktokRetrofit(context);
        RecyclerView recyclerView = rootView.findViewById(R.id.recyclerView);
        gridLayoutManager = new GridLayoutManager(getContext(), 3);

        // tiktokAds is read here, so it is null unless setTiktokAds was called earlier.
        tiktokVideoAdapter = new TiktokVideoAdapter(getContext(), tiktokAds, true);
        gridLayoutManager.setSpanSizeLookup(new GridLayoutManager.SpanSizeLookup() {
            @Override
            public int getSpanSize(int position) {
                // An ad row takes all 3 spans and a video takes 1, so ads fill a whole row.
                return tiktokVideoAdapter.isAds(position) ? 3 : 1;
            }
        });
        recyclerView.setLayoutManager(gridLayoutManager);
        recyclerView.setAdapter(tiktokVideoAdapter);

        ImageView imageView = rootView.findViewById(R.id.loading);
        tiktokLoading = new TiktokLoading(imageView);

        Bundle bundle = getArguments();
        // Arguments must be set, carrying an int "type" and a string "id"; getArguments()
        // returning null would throw here.
        type = bundle.getInt("type");
        id = bundle.getString("id");

        // Without an id no request is made and no scroll listener is added, so the grid stays
        // empty.
        if (id == null || id.isEmpty()) return rootView;
        getVideo();

        recyclerView.addOnScrollListener(new RecyclerView.OnScrollListener() {
            @Override
            public void onScrolled(RecyclerView recyclerView, int dx, int dy) {
                super.onScrolled(recyclerView, dx, dy);
            }

            @Override
            public void onScrollStateChanged(RecyclerView recyclerView, int newState) {
                int visibleItemCount = gridLayoutManager.getChildCount();
                int totalItemCount = gridLayoutManager.getItemCount();
                int firstVisibleItemPosition = gridLayoutManager.findFirstVisibleItemPosition();
                // Loads the next page when the last visible item is within 4 of the end; for
                // example 12 visible, first visible 20 and 36 total gives 12 + 20 + 4 = 36 >= 36,
                // which triggers.
                if ((visibleItemCount + firstVisibleItemPosition + 4) >= totalItemCount) {
                    // Skips the request if the server said there is no more or a request is still
                    // in flight, so the same cursor is not fetched twice.
                    if (loadmore && !onLoading) {
                        getVideo();
                    }
                }
            }
        });

        return rootView;
    }

    private void getVideo() {
        String url = "";
        // The user types send the cursor as max_cursor, and the music and tag types send it as
        // cursor. User and music types ask for 21 items, while the tag types send no count.
        switch (type) {
            case TiktokUtils.USER_VIDEO:
                url = TiktokApi.userPost() + id + "&max_cursor=" + max_cursor + "&count=21&" + TiktokApi.defaultRequest(getContext());
                break;
            case TiktokUtils.USER_LIKE_VIDEO:
                url = TiktokApi.userLike() + id + "&max_cursor=" + max_cursor + "&count=21&" + TiktokApi.defaultRequest(getContext());
                break;
            case TiktokUtils.MUSIC_HOT_VIDEO:
                url = TiktokApi.musicHot() + id + "&cursor=" + max_cursor + "&count=21&" + TiktokApi.defaultRequest(getContext());
                break;
            case TiktokUtils.MUSIC_LATEST_VIDEO:
                url = TiktokApi.musicLatest() + id + "&cursor=" + max_cursor + "&count=21&" + TiktokApi.defaultRequest(getContext());
                break;
            case TiktokUtils.TAG_HOT_VIDEO:
                url = TiktokApi.tagHot() + id + "&cursor=" + max_cursor + "&" + TiktokApi.defaultRequest(getContext());
                break;
            case TiktokUtils.TAG_LATEST_VIDEO:
                url = TiktokApi.tagLatest() + id + "&cursor=" + max_cursor + "&" + TiktokApi.defaultRequest(getContext());
                break;
        }
        tiktokLoading.show();
        // Set before enqueueing so the scroll listener cannot start a second request meanwhile.
        onLoading = true;
        tiktokRetrofit.tiktokCall(url, tiktokConfig.cookies()).enqueue(new Callback<String>() {
            @Override
            public void onResponse(@NonNull Call<String> call, @NonNull Response<String> response) {
                tiktokLoading.hide();
                onLoading = false;
                // Cleared first and set again only if this response reports more pages.
                loadmore = false;
                try {
                    String responseString = tiktokRetrofit.body(response);
                    // A null body stops here with loadmore false, so paging ends.
                    if (responseString == null) return;
                    JSONObject data = new JSONObject(responseString);
                    if (!Json.has(data, "aweme_list")) return;
                    if (Json.has(data, "has_more") && data.getInt("has_more") == 1) {
                        loadmore = true;
                        // max_cursor is checked first and cursor second, since the endpoints name
                        // the next-page cursor differently.
                        if (Json.has(data, "max_cursor")) {
                            max_cursor = data.getString("max_cursor");
                        } else if (Json.has(data, "cursor")) {
                            max_cursor = data.getString("cursor");
                        }
                        // The count is taken before this page's items are added below, so while
                        // fewer than 18 items are shown another page is requested at once to fill
                        // the screen.
                        if (tiktokVideoAdapter.getItemCount() < 18) {
                            getVideo();
                        }
                    }

                    JSONArray jsonArray = data.getJSONArray("aweme_list");
                    if (jsonArray.length() > 0) {
                        for (int i = 0; i < jsonArray.length(); i++) {
                            JSONObject video = jsonArray.getJSONObject(i);
                            // Entries without an aweme_id are skipped.
                            if (Json.has(video, "aweme_id")) {
                                String aweme_id = video.getString("aweme_id");
                                tiktokVideoAdapter.add(video, aweme_id);
                            }
                        }
                    }
                } catch (JSONException e) {
                    // A parse error is only logged; items already added stay in the list.
                    e.printStackTrace();
                }
            }

            @Override
            public void onFailure(@NonNull Call<String> call, @NonNull Throwable t) {
                tiktokLoading.hide();
                // Both flags are cleared, so after a network failure the scroll listener does not
                // retry.
                onLoading = false;
                loadmore = false;
            }
        });
    }

    /**
     * Must be called before the fragment creates its view, since onCreateView passes tiktokAds to
     * the adapter.
     */
    public void setTiktokAds(TiktokAds tiktokAds) {
        this.tiktokAds = tiktokAds;
    }
}
