/*
 * Declares three parameterless Retrofit GET endpoints for basic system info, display settings and
 * login, each returning the raw body as a String; the constructor only passes Args to BaseApi.
 */
package com.drarano.protocol.nvr.api;

import androidx.annotation.NonNull;

import com.drarano.protocol.base.api.Args;

import lib.device.protocol.api.base.BaseApi;

import retrofit2.Call;
import retrofit2.http.GET;

public class SystemApi extends BaseApi<SystemApi.Service> {

    public interface Service {
        @GET("/config/basicsysinfo")
        Call<String> getBasicSysInfo();

        @GET("/config/display")
        Call<String> getDisplay();

        @GET("/config/login")
        Call<String> doLogin();
    }

    public SystemApi(@NonNull Args args) {
        super(args);
    }

    @Override
    public Class<SystemApi.Service> getServiceClass() {
        return SystemApi.Service.class;
    }
}
