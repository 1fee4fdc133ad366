package com.belvinex.musical.lytik.tokvideo.downloaderapp.tiktokapi;

import java.io.IOException;
import java.util.Map;
import java.util.TreeMap;

import okhttp3.Interceptor;
import okhttp3.Request;
import okhttp3.Response;

/**
 * Sets every entry of the given map as a header of each request, replacing a header of the same
 * name.
 */
public class TiktokInterceptor implements Interceptor {

    private final TreeMap<String, String> header;

    public TiktokInterceptor(TreeMap<String, String> header) {
        this.header = header;
    }

    @Override
    public Response intercept(Chain chain) throws IOException {
        Request.Builder builder = chain.request().newBuilder();
        for (Map.Entry<String, String> entry : header.entrySet()) {
            builder.header(entry.getKey(), entry.getValue());
        }
        return chain.proceed(builder.build());
    }
}
