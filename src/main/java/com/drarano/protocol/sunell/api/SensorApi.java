/*
 * Wraps sensor.cgi to read and write the day/night switching and image settings of one camera,
 * chosen by the cameraID query value. The action and type values select the operation. Each call
 * returns the body as a String, and the class sets its timeout to 3000.
 */
package com.drarano.protocol.sunell.api;

import androidx.annotation.NonNull;

import com.drarano.protocol.base.api.Args;

import lib.device.protocol.api.base.BaseApi;

import retrofit2.Call;
import retrofit2.http.GET;
import retrofit2.http.Query;

public class SensorApi extends BaseApi<SensorApi.Service> {

    public interface Service {
        /**
         * use to get sensor config info
         */
        @GET("/cgi-bin/sensor.cgi")
        Call<String> getDayNightAction(@Query("action") String action,
                                       @Query("type") String reType, @Query("cameraID") String cameraID);


        /**
         * Every int is sent as a query parameter under the exact, case-sensitive name given, in
         * parameter order; for example, DTNhour 18 and DTNmin 30 give DTNhour=18&DTNmin=30 in the
         * URL.
         */
        @GET("/cgi-bin/sensor.cgi")
        Call<String> setDayNightAction(@Query("action") String action,
                                       @Query("type") String reType,
                                       @Query("cameraID") String cameraID,
                                       @Query("dnMode") int dnMode,
                                       @Query("DTNhour") int DTNhour,
                                       @Query("DTNmin") int DTNmin,
                                       @Query("NTDhour") int NTDhour,
                                       @Query("NTDmin") int NTDmin,
                                       @Query("delay") int delay,
                                       @Query("translDN") int translDN,
                                       @Query("translND") int translND,
                                       @Query("IRenable") int IRenable,
                                       @Query("IRmode") int IRmode,
                                       @Query("IRstrength") int IRstrength
        );


        /**
         * use to get sensor config info
         */
        @GET("/cgi-bin/sensor.cgi")
        Call<String> getImageAction(@Query("action") String action,
                                    @Query("type") String reType, @Query("cameraID") String cameraID);


        /**
         * Brightness goes out under the key bright, not brightness as in the nvr
         * SensorSettingList; the four ints are sent as given with no range check.
         */
        @GET("/cgi-bin/sensor.cgi")
        Call<String> setImageAction(@Query("action") String action,
                                    @Query("type") String reType,
                                    @Query("cameraID") String cameraID,
                                    @Query("bright") int bright,
                                    @Query("saturation") int saturation,
                                    @Query("contrast") int contrast,
                                    @Query("sharpness") int sharpness);

    }

    public SensorApi(@NonNull Args args) {
        super(args);
    }

    @Override
    public Class<SensorApi.Service> getServiceClass() {
        return SensorApi.Service.class;
    }

    /**
     * Overrides BaseApi's timeout; compare VideoApi, which overrides it with 2000.
     */
    @Override
    public long getTimeout() {
        return 3000L;
    }
}
