package com.belvinex.musical.lytik.tokvideo.downloaderapp.tiktokapi;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.webkit.WebSettings;

import java.io.IOException;
import java.util.TreeMap;

import okhttp3.OkHttpClient;
import okhttp3.ResponseBody;

import retrofit2.Call;
import retrofit2.Response;
import retrofit2.Retrofit;
import retrofit2.converter.scalars.ScalarsConverterFactory;

public class TiktokRetrofit {

    public TiktokRetrofit(Context context){
        this.context = context;
    }

    private final Context context ;

    public OkHttpClient.Builder builder(){
        return new OkHttpClient.Builder();
    }

    public String get(){
        return "GET";
    }

    public Call<String> tiktokCall(String url, String cookie) {
        final TreeMap<String, String> header = new TreeMap<>();
        header.put("User-Agent", ua());
        if (cookie != null) header.put("Cookie", cookie);

        final OkHttpClient.Builder builder = builder();
        builder.addInterceptor(new TiktokInterceptor(header));

        return new Retrofit.Builder()
                .client(builder.build())
                .addConverterFactory(ScalarsConverterFactory.create())
                .baseUrl(host(url))
                .build()
                .create(TiktokInterface.class)
                .get(url);


    }

    public Retrofit retrofit(String url, OkHttpClient.Builder builder){
        return new Retrofit.Builder()
                .client(builder.build())
                .addConverterFactory(ScalarsConverterFactory.create())
                .baseUrl(url)
                .build();
    }

    public boolean online(){
        ConnectivityManager cm =
                (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        if (cm != null) {
            NetworkInfo activeNetwork = cm.getActiveNetworkInfo();
            return activeNetwork != null &&
                    activeNetwork.isConnectedOrConnecting();
        }
        return false;
    }

    public String body(final Response<String> response) {
        if (response != null) {
            if (response.isSuccessful()) {
                String body = response.body();
                if (body != null && !body.isEmpty()) {
                    return body.trim();
                }
            } else if (response.errorBody() != null) {
                try {
                    final ResponseBody responseBody = response.errorBody();
                    if (responseBody != null) {
                        String body = responseBody.string();
                        if (body != null && !body.isEmpty()) {
                            return body;
                        }
                    }
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }
        return null;
    }

    public String ua(){
        String ua = "Mozilla/5.0 (Linux; Android 8.1.0; Nexus 5X Build/OPP6.171019.012) AppleWebKit/537.36 (KHTML, like Gecko) Chrome/65.0.3325.109 Mobile Safari/537.36";
        try {
            ua = WebSettings.getDefaultUserAgent(context);
        } catch (RuntimeException e) {
            e.printStackTrace();
        }
        return ua;
    }

    public TreeMap<String, String> param(){
        return new TreeMap<>();
    }

    // Returns "scheme://host" of the given URL, or null if either part is missing
    public String host(final String url) {
        final Uri uri = Uri.parse(url);
        if (uri != null) {
            final String scheme = uri.getScheme();
            final String host = uri.getHost();
            if (scheme != null && host != null) {
                return String.format("%s://%s", scheme, host);
            }
        }
        return null;
    }

}
