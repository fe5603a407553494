/*
 * Holds migration state as LiveData: progress as a pair of integers, the device list and a loading
 * flag. Nothing in this class sets them, so other code writes them through the public fields.
 */
package com.drarano.justconnect.model;

import android.app.Application;

import androidx.annotation.NonNull;
import androidx.core.util.Pair;
import androidx.lifecycle.AndroidViewModel;
import androidx.lifecycle.MutableLiveData;

import com.drarano.justconnect.data.DeviceInfo;

import java.util.List;

public class MigrationModel extends AndroidViewModel {

    public MutableLiveData<Pair<Integer, Integer>> progress = new MutableLiveData<>();
    public MutableLiveData<List<DeviceInfo>> devices = new MutableLiveData<>();
    public MutableLiveData<Boolean> loading = new MutableLiveData<>();

    public MigrationModel(@NonNull Application application) {
        super(application);
    }

}
