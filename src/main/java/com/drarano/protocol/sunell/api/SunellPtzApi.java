/*
 * Wraps ptz.cgi for pan/tilt moves, stop, zoom, listing presets and invoking a preset, with the
 * camera picked by an int cameraID. The action query value, supplied by the caller on each call,
 * selects the operation. Every call returns the body as a String.
 */
package com.drarano.protocol.sunell.api;

import androidx.annotation.NonNull;

import com.drarano.protocol.base.api.Args;

import lib.device.protocol.api.base.BaseApi;

import retrofit2.Call;
import retrofit2.http.GET;
import retrofit2.http.Query;

public class SunellPtzApi extends BaseApi<SunellPtzApi.Service> {

    /**
     * Rotate and stop are described as key press and release, so callers send setPtzStopAction
     * with the same cameraID after setPtzRotateAction.
     */
    public interface Service {
        /**
         * PTZ control, press the direction key
         */
        @GET("/cgi-bin/ptz.cgi")
        Call<String> setPtzRotateAction(@Query("action") String action,
                                        @Query("cameraID") int cameraID,
                                        @Query("pan") int pan,
                                        @Query("tilt") int tilt,
                                        @Query("speed") int speed);

        /**
         * PTZ control, release the direction key
         */
        @GET("/cgi-bin/ptz.cgi")
        Call<String> setPtzStopAction(@Query("action") String action, @Query("cameraID") int cameraID);


        /**
         * ZOOM control
         */
        @GET("/cgi-bin/ptz.cgi")
        Call<String> setPtzZoomAction(@Query("action") String action, @Query("cameraID") int cameraID);

        /**
         * List of preset points
         */
        @GET("/cgi-bin/ptz.cgi")
        Call<String> listPresetAction(@Query("action") String action, @Query("cameraID") int cameraID);

        /**
         * Invoke a preset point
         */
        @GET("/cgi-bin/ptz.cgi")
        Call<String> setPresetInvokeAction(@Query("action") String action,
                                           @Query("cameraID") int cameraID,
                                           @Query("presetID") int PresetID);
    }

    /**
     * cameraID is an int here, while SensorApi and VideoApi send it as a String.
     */
    public SunellPtzApi(@NonNull Args args) {
        super(args);
    }

    @Override
    public Class<SunellPtzApi.Service> getServiceClass() {
        return SunellPtzApi.Service.class;
    }
}
