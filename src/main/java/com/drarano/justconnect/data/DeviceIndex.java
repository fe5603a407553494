/*
 * Realm-stored, ordered list of strings for one device type. The type's enum name is the primary
 * key, so there is at most one index per DeviceType.
 */
package com.drarano.justconnect.data;

import com.drarano.justconnect.constant.DeviceType;
import com.google.gson.annotations.SerializedName;

import io.realm.RealmList;
import io.realm.RealmObject;
import io.realm.annotations.PrimaryKey;

import java.io.Serializable;

public class DeviceIndex extends RealmObject implements Serializable {
    @SerializedName("deviceType")
    @PrimaryKey
    public String deviceType;

    @SerializedName("indexList")
    public RealmList<String> indexList;

    public DeviceType getDeviceType() {
        // valueOf throws IllegalArgumentException on an unknown name and NullPointerException when
        // unset.
        return DeviceType.valueOf(deviceType);
    }

    public RealmList<String> getIndexList() {
        return indexList;
    }

    public void setDeviceType(DeviceType deviceType) {
        this.deviceType = deviceType.name();
    }

    public void setIndexList(RealmList<String> indexList) {
        this.indexList = indexList;
    }
}
