/*
 * One row of a sectioned device list: either a header holding only a title, or an entity row
 * holding a DeviceInfo whose model is its title.
 */
package com.drarano.justconnect.data;

import java.io.Serializable;

public class DeviceSection implements Serializable {

    public final boolean entity;
    public final String title;
    public final DeviceInfo deviceInfo;

    /**
     * The model is read at construction, so renaming the model later does not change the title.
     */
    public DeviceSection(DeviceInfo deviceInfo) {
        this.title = deviceInfo.getModel();
        this.deviceInfo = deviceInfo;
        this.entity = true;
    }

    /**
     * Header rows carry a null deviceInfo, so check isEntity before calling getDeviceInfo.
     */
    public DeviceSection(String title) {
        this.title = title;
        this.deviceInfo = null;
        this.entity = false;
    }

    public DeviceInfo getDeviceInfo() {
        return deviceInfo;
    }

    public String getTitle() {
        return title;
    }

    public boolean isEntity() {
        return entity;
    }

}
