/*
 * A Realm-persisted record of one NVR's channel list as JSON text, keyed by the NVR's device id.
 * The JSON field names are "id" and "indexList".
 */
package com.drarano.justconnect.data;

import com.google.gson.annotations.SerializedName;

import io.realm.RealmObject;
import io.realm.annotations.PrimaryKey;

import java.io.Serializable;

public class NvrChannel extends RealmObject implements Serializable {

    /**
     * Holds the JSON text that CameraViewModel writes from the fetched channels and later parses
     * back into Channel objects.
     */
    @SerializedName("indexList")
    public String channelList;

    /**
     * The primary key is the NVR's device id, so each NVR has one record, which is reused on the
     * next save.
     */
    @PrimaryKey
    @SerializedName("id")
    public String id;

    public String getChannelList() {
        return channelList;
    }

    public String getId() {
        return id;
    }

    public void setChannelList(String channelList) {
        this.channelList = channelList;
    }

    public void setId(String id) {
        this.id = id;
    }

}
