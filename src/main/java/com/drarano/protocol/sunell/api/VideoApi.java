/*
 * Wraps video.cgi, sending type, cameraID, streamID and EncoderType as query values, and overrides
 * the base retry count with 4 and the timeout with 2000.
 */
package com.drarano.protocol.sunell.api;

import androidx.annotation.NonNull;

import com.drarano.protocol.base.api.Args;

import lib.device.protocol.api.base.BaseApi;

import retrofit2.Call;
import retrofit2.http.GET;
import retrofit2.http.Query;

public class VideoApi extends BaseApi<VideoApi.Service> {

    public interface Service {
        /**
         * Unlike the other Sunell endpoints, it takes no action parameter; Retrofit omits any
         * query whose value is null.
         */
        @GET("/cgi-bin/video.cgi")
        Call<String> videoAction(@Query("type") String type,
                                 @Query("cameraID") String cameraID,
                                 @Query("streamID") String streamID,
                                 @Query("EncoderType") String encoderType
        );
    }

    public VideoApi(@NonNull Args args) {
        super(args);
    }

    @Override
    public Class<VideoApi.Service> getServiceClass() {
        return VideoApi.Service.class;
    }


    @Override
    public int getRetryCount() {
        return 4;
    }

    @Override
    public long getTimeout() {
        return 2000L;
    }
}
