/*
 * Handles each intent on the IntentService worker thread by looking up the system Wi-Fi service
 * from the application context and casting it to WifiManager.
 */
package com.drarano.justconnect.service;

import android.app.IntentService;
import android.content.Context;
import android.content.Intent;
import android.net.wifi.WifiManager;

import androidx.annotation.Nullable;

public class PracticeService extends IntentService {
    public PracticeService(){
        super(PracticeService.class.getName());
    }

    @Override
    public void onHandleIntent(@Nullable Intent intent) {
        Context context = getApplicationContext();
        WifiManager wifimanager = (WifiManager) context.getSystemService(Context.WIFI_SERVICE);
    }


}
