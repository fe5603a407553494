/*
 * Loads device lists from local storage into LiveData. loadDevices fills devices with every stored
 * device, and loadMigrationDevices fills nvrDevices with the migration candidates. Each brackets
 * its read with loading true then false.
 */
package com.drarano.justconnect.model;

import android.app.Application;

import androidx.annotation.NonNull;
import androidx.lifecycle.AndroidViewModel;
import androidx.lifecycle.MutableLiveData;

import com.drarano.justconnect.data.DeviceInfo;

import d.u.DeviceUtils;

import java.util.List;

public class DeviceListModel extends AndroidViewModel {

    public MutableLiveData<List<DeviceInfo>> devices = new MutableLiveData<>();
    /**
     * Despite its name, this is filled only by loadMigrationDevices with whatever
     * getMigrationDevices returns.
     */
    public MutableLiveData<List<DeviceInfo>> nvrDevices = new MutableLiveData<>();
    public MutableLiveData<Boolean> loading = new MutableLiveData<>();

    public void loadDevices() {
        loading.postValue(true);
        // The read runs on the caller's thread, and postValue lets it run off the main thread.
        List<DeviceInfo> devices = DeviceUtils.getDevices();
        this.devices.postValue(devices);
        loading.postValue(false);
    }

    public void loadMigrationDevices() {
        loading.postValue(true);
        List<DeviceInfo> devices = DeviceUtils.getMigrationDevices();
        nvrDevices.postValue(devices);
        loading.postValue(false);
    }

    public DeviceListModel(@NonNull Application application) {
        super(application);
    }

}
