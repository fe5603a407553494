/*
 * A ViewModel that keeps no fields. The LiveData made in the constructor is not stored.
 */
package com.drarano.justconnect.model;

import android.app.Application;

import androidx.annotation.NonNull;
import androidx.lifecycle.AndroidViewModel;
import androidx.lifecycle.MutableLiveData;

public class UpnpSearchModel extends AndroidViewModel {

    public UpnpSearchModel(@NonNull Application application) {
        super(application);
        new MutableLiveData<>();
    }

}
