/*
 * Wraps param.cgi on the device: three endpoint methods share one path and differ only in the
 * action and type query values the caller passes. getDeviceInfo is the one ready-made call. It
 * sends action get with type deviceInfo and returns the body as a String.
 */
package com.drarano.protocol.sunell.api;

import androidx.annotation.NonNull;

import com.drarano.protocol.base.api.Args;

import lib.device.protocol.api.base.BaseApi;

import retrofit2.Call;
import retrofit2.http.GET;
import retrofit2.http.Query;

public class ParamApi extends BaseApi<ParamApi.Service> {

    public interface Service {
        @GET("/cgi-bin/param.cgi")
        Call<String> deviceInfoAction(@Query("action") String configureInfo,
                                      @Query("type") String reType);

        @GET("/cgi-bin/param.cgi")
        Call<String> channelInfoAction(@Query("action") String configureInfo,
                                       @Query("type") String reType);

        @GET("/cgi-bin/param.cgi")
        Call<String> cameraInfoAction(@Query("action") String configureInfo,
                                      @Query("type") String reType);
    }

    public ParamApi(@NonNull Args args) {
        super(args);
    }

    public String getDeviceInfo() throws Exception {
        Call<String> call = ((ParamApi.Service) service).deviceInfoAction("get", "deviceInfo");
        // Any exception from execute reaches the caller unchanged, as the throws clause allows.
        return execute(call);
    }

    @Override
    public Class<ParamApi.Service> getServiceClass() {
        return ParamApi.Service.class;
    }
}
