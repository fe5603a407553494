/*
 * Binds a Retrofit service for three camera CGI endpoints to BaseApi using the given connection
 * Args. Every call is a GET that returns the raw body as a String.
 */
package com.drarano.protocol.camera.api;

import androidx.annotation.NonNull;

import com.drarano.protocol.base.api.Args;

import app.core.protocol.base.api.BaseApi;

import java.util.Map;

import retrofit2.Call;
import retrofit2.http.GET;
import retrofit2.http.QueryMap;

public class ConfigurationApi extends BaseApi<ConfigurationApi.Service> {
    public ConfigurationApi(@NonNull Args args) {
        super(args);
    }

    @Override
    public Class<Service> getServiceClass() {
        return Service.class;
    }

    public interface Service {

        /**
         * Each map entry becomes a query parameter, and Retrofit rejects null values in the map.
         */
        @GET("/config/video.cgi")
        Call<String> setVideoConfiguration(@QueryMap Map<String, Object> params);

        @GET("/config/stream_info.cgi")
        Call<String> getStreamInfo();

        @GET("/common/info.cgi")
        Call<String> getInfo();
    }
}
