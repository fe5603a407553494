/*
 * A ViewModel that owns an MdnsSearcher built with the application context and with itself as the
 * search listener. The searcher's enabled flag is set at construction. The deviceType, searchInfos
 * and results fields hold the search state.
 */
package com.drarano.justconnect.model;

import android.app.Application;
import android.content.Context;

import androidx.annotation.NonNull;
import androidx.lifecycle.AndroidViewModel;
import androidx.lifecycle.MutableLiveData;

import com.drarano.justconnect.constant.DeviceType;
import com.drarano.justconnect.data.DeviceInfo;

import e.d.h.MdnsSearcher;
import e.d.h.MdnsSearchListener;

import java.util.ArrayList;

import tw.dlink.com.searchDeviceInfo;

public class MdnsSearchModel extends AndroidViewModel implements MdnsSearchListener {

    public Context context;
    public DeviceType deviceType;
    public ArrayList<searchDeviceInfo> searchInfos = new ArrayList<>();
    public MutableLiveData<ArrayList<DeviceInfo>> results;
    public MdnsSearcher mdnsSearcher;

    public MdnsSearchModel(@NonNull Application application) {
        super(application);
        // The application context outlives any activity, so the searcher does not keep a screen
        // alive.
        this.context = application.getApplicationContext();
        // Passing this as the listener routes the searcher's callbacks back into this model.
        this.mdnsSearcher = new MdnsSearcher(context, this);
        this.mdnsSearcher.enabled = true;
        this.results = new MutableLiveData<>();
    }

}
