/*
 * Runs one search request each time its view is created, using the query and type from its
 * arguments, and lists the matching result array vertically. The ads object comes from
 * setTiktokAds or, failing that, from the host activity, and the search runs only when one is
 * available. The type chooses both the endpoint and the response key read: 1 reads user_list, 2
 * reads challenge_list, 0 reads music. Any other type hits the music endpoint but reads no key.
 * When nothing matches, the list is left without an adapter.
 */
package com.belvinex.musical.lytik.tokvideo.downloaderapp.tiktokactivity;

import android.content.Context;
import android.net.Uri;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.v4.app.Fragment;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import com.belvinex.musical.lytik.tokvideo.downloaderapp.R;
import com.belvinex.musical.lytik.tokvideo.downloaderapp.tiktokadapter.TiktokSearchFragmentAdapter;
import com.belvinex.musical.lytik.tokvideo.downloaderapp.tiktokapi.TiktokApi;
import com.belvinex.musical.lytik.tokvideo.downloaderapp.tiktokapi.TiktokRetrofit;
import com.belvinex.musical.lytik.tokvideo.downloaderapp.tiktokutils.Json;
import com.belvinex.musical.lytik.tokvideo.downloaderapp.tiktokutils.TiktokAds;
import com.belvinex.musical.lytik.tokvideo.downloaderapp.tiktokutils.TiktokConfig;
import com.belvinex.musical.lytik.tokvideo.downloaderapp.tiktokutils.TiktokLoading;

import org.apache.commons.lang3.StringUtils;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

public class TiktokSearchFragment extends Fragment {

    private TiktokRetrofit tiktokRetrofit;
    private TiktokConfig tiktokConfig;
    private TiktokAds tiktokAds;
    private RecyclerView recyclerView;
    private TiktokLoading tiktokLoading;
    private Context context;
    private String query;
    private int type;

    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {

        // Not attached here; the pager's container attaches the returned view.
        View rootView = inflater.inflate(R.layout.tiktok_search_fragment, container, false);
        context = getContext();
        tiktokRetrofit = new TiktokRetrofit(context);
        tiktokConfig = new TiktokConfig(context);
        recyclerView = rootView.findViewById(R.id.recyclerView);
        LinearLayoutManager linearLayoutManager = new LinearLayoutManager(getActivity(), LinearLayoutManager.VERTICAL, false);
        recyclerView.setLayoutManager(linearLayoutManager);
        ImageView loadingView = rootView.findViewById(R.id.loading);
        tiktokLoading = new TiktokLoading(loadingView);
        // The arguments must hold query and type, as TiktokSearch sets them before adding the
        // fragment.
        Bundle bundle = this.getArguments();
        query = bundle.getString("query");
        type = bundle.getInt("type");
        // A fragment that the pager restored after recreation was never handed the ads, so it
        // takes the activity's.
        if (tiktokAds == null) {
            // The cast requires the host activity to extend TiktokHeader.
            tiktokAds = ((TiktokHeader) getActivity()).tiktokAds;
        }
        // When no ads object is found, no request is sent and the loading view is never shown.
        if (tiktokAds != null) {
            search();
        }
        return rootView;
    }

    /**
     * Builds the URL from the type and query, then fills the list asynchronously from the reply;
     * the loading view is hidden on either outcome.
     */
    private void search() {
        tiktokLoading.show();
        StringBuilder url = new StringBuilder();
        // The query is percent-encoded (a space as %20) when it is appended to the URL.
        // A leading @ or # is dropped, so "@name" and "#tag" search for "name" and "tag".
        String check = query.substring(0, 1);
        if (StringUtils.equals(check, "@") || StringUtils.equals(check, "#")) {
            // This overwrites the field, but onCreateView rereads the query from the arguments
            // before every search, so the character is never stripped twice.
            query = query.substring(1);
        }
        switch (type) {
            case 1:
                url.append(TiktokApi.searchUser()).append(Uri.encode(query));
                break;
            case 2:
                url.append(TiktokApi.searchTag()).append(Uri.encode(query));
                break;
            default:
                url.append(TiktokApi.searchMusic()).append(Uri.encode(query));
                break;
        }
        // The stored cookies are sent with the search request.
        Call<String> call = tiktokRetrofit.tiktokCall(url.toString(), tiktokConfig.cookies());
        call.enqueue(new Callback<String>() {
            @Override
            public void onResponse(@NonNull Call<String> call, @NonNull Response<String> response) {
                tiktokLoading.hide();
                try {
                    String body = tiktokRetrofit.body(response);
                    // Empty bodies are skipped as well as null ones, so the JSON parser never sees
                    // an empty string.
                    if (body != null && !body.isEmpty()) {
                        JSONObject jsonObject = new JSONObject(body);
                        // Type and key must agree: with type 1, a music array in the reply is
                        // ignored and only user_list is read.
                        if (type == 0 && Json.has(jsonObject, "music")) {
                            JSONArray data = jsonObject.getJSONArray("music");
                            if (data.length() > 0) {
                                // A fresh adapter is built for each reply and replaces any earlier
                                // one; an empty array leaves the list as it was.
                                TiktokSearchFragmentAdapter tiktokSearchFragmentAdapter = new TiktokSearchFragmentAdapter(getContext(), data, tiktokAds);
                                recyclerView.setAdapter(tiktokSearchFragmentAdapter);
                            }
                        } else if (type == 2 && Json.has(jsonObject, "challenge_list")) {
                            JSONArray data = jsonObject.getJSONArray("challenge_list");
                            if (data.length() > 0) {
                                TiktokSearchFragmentAdapter tiktokSearchFragmentAdapter = new TiktokSearchFragmentAdapter(getContext(), data, tiktokAds);
                                recyclerView.setAdapter(tiktokSearchFragmentAdapter);
                            }
                        } else if (type == 1 && Json.has(jsonObject, "user_list")) {
                            JSONArray data = jsonObject.getJSONArray("user_list");
                            if (data.length() > 0) {
                                TiktokSearchFragmentAdapter tiktokSearchFragmentAdapter = new TiktokSearchFragmentAdapter(getContext(), data, tiktokAds);
                                recyclerView.setAdapter(tiktokSearchFragmentAdapter);
                            }
                        }
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }

            @Override
            public void onFailure(@NonNull Call<String> call, @NonNull Throwable t) {
                // A failed request leaves the list empty and shows no message.
                tiktokLoading.hide();
            }
        });
    }

    /**
     * Called before the fragment's view is created; a restored fragment takes the activity's ads.
     */
    public void setTiktokAds(TiktokAds tiktokAds) {
        this.tiktokAds = tiktokAds;
    }
}
