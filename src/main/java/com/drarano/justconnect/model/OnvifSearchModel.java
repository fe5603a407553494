/*
 * Holds ONVIF search results as LiveData, plus a public OnvifSearcher field that the constructor
 * leaves null, so it must be assigned before use.
 */
package com.drarano.justconnect.model;

import android.app.Application;

import androidx.annotation.NonNull;
import androidx.lifecycle.AndroidViewModel;
import androidx.lifecycle.MutableLiveData;

import com.drarano.justconnect.data.DeviceInfo;

import e.d.k.OnvifSearcher;

import java.util.ArrayList;

public class OnvifSearchModel extends AndroidViewModel {

    public MutableLiveData<ArrayList<DeviceInfo>> results = new MutableLiveData<>();

    public OnvifSearcher onvifSearcher;

    public OnvifSearchModel(@NonNull Application application) {
        super(application);
    }

}
