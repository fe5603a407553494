/*
 * Declares Retrofit GET endpoints for device information, audio encoder and sensor settings, and
 * the live device list. Each returns the raw body as a String for the caller to parse. The class
 * only hands its Args to BaseApi and names Service as its interface.
 */
package com.drarano.protocol.nvr.api;

import androidx.annotation.NonNull;

import com.drarano.protocol.base.api.Args;

import lib.device.protocol.api.base.BaseApi;

import java.util.Map;

import retrofit2.Call;
import retrofit2.http.GET;
import retrofit2.http.Query;
import retrofit2.http.QueryMap;

public class DeviceApi extends BaseApi<DeviceApi.Service> {

    public interface Service {
        @GET("/config/avdevinfoxml")
        Call<String> getAvDeviceInformation();

        @GET("/config/avdevaudencsets")
        Call<String> getAudioEncoderSetting(@Query("avdevid") String avDevId);

        @GET("/config/avdevsensorsets")
        Call<String> getSensorSetting(@Query("avdevid") String avDevId);

        /**
         * Even this write is a GET: each map entry becomes one query parameter.
         */
        @GET("/config/setavdevsensorset")
        Call<String> setSensorSetting(@QueryMap Map<String, Object> map);

        @GET("/live/avdevlist")
        Call<String> getAvDeviceList();

    }

    public DeviceApi(@NonNull Args args) {
        super(args);
    }

    @Override
    public Class<Service> getServiceClass() {
        return Service.class;
    }
}
