package com.belvinex.musical.lytik.tokvideo.downloaderapp.tiktokapi;

import okhttp3.ResponseBody;

import retrofit2.Call;
import retrofit2.http.Body;
import retrofit2.http.GET;
import retrofit2.http.Headers;
import retrofit2.http.POST;
import retrofit2.http.PUT;
import retrofit2.http.Url;

public interface TiktokInterface {
    @GET
    Call<String> get(
            @Url String url
    );

    @PUT
    Call<String> put(
            @Url String url,
            @Body String body
    );

    @Headers("Content-Type:application/json;charset=utf-8")
    @POST
    Call<String> postjson(
            @Url String url,
            @Body String body
    );
    @Headers("Content-Type:application/x-www-form-urlencoded; charset=UTF-8")
    @POST
    Call<String> post(
            @Url String url,
            @Body String body
    );



    @GET
    Call<ResponseBody> getStream(
            @Url String url
    );


}
