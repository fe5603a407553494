/*
 * Declares one Retrofit GET for a snapshot on image.cgi, with each map entry becoming a query
 * parameter.
 */
package com.drarano.protocol.sunell.api;

import java.util.Map;

import retrofit2.Call;
import retrofit2.http.GET;
import retrofit2.http.QueryMap;

public interface ImageApi$Service {
    @GET("/cgi-bin/image.cgi")
    public abstract Call<String> getSnapshotImage(@QueryMap Map<String, Object> paramMap);
}
