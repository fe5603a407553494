/*
 * Retrofit calls that fetch a camera's JPEG thumbnail and set image options through query
 * parameters, both returning String bodies.
 */
package com.drarano.protocol.camera.api;

import java.util.Map;

import retrofit2.Call;
import retrofit2.http.GET;
import retrofit2.http.QueryMap;

public interface ImageApi$Service {

    @GET("/image2/jpeg.cgi")
    Call<String> getThumbnail();

    @GET("/image.cgi")
    Call<String> setImageConfiguration(@QueryMap Map<String, Object> params);
}
