/*
 * Base class for a viewable camera. It pairs a fixed config entry with a replaceable DeviceInfo
 * and a connection State, and leaves identity, naming, model and audio to subclasses. The
 * constructor calls update(deviceInfo), so a subclass override runs before the subclass's own
 * fields are assigned.
 */
package com.drarano.justconnect.data;

import com.drarano.justconnect.config.DeviceConfigs;
import com.drarano.justconnect.constant.DeviceType;

import common.util.DeviceUtils;

import java.io.Serializable;
import java.util.Set;

public abstract class CameraView implements Serializable {
    public final DeviceConfigs.Parameters config;

    public DeviceInfo deviceInfo;

    public State state;

    public CameraView(DeviceConfigs.Parameters config, DeviceInfo deviceInfo) {
        this.config = config;
        update(deviceInfo);
    }

    public String getAppearance() {
        return config == null ? null : config.getAppearance();
    }

    public DeviceConfigs.Parameters getConfig() {
        return config;
    }

    public DeviceInfo getDeviceInfo() {
        return deviceInfo;
    }

    public abstract DeviceType getDeviceType();

    public abstract String getExtraId();

    public Set<Integer> getFeatureSet() {
        // Throws NullPointerException if deviceInfo is null; config may be null and is passed on
        // as is.
        return DeviceUtils.getFeatureSet(config, deviceInfo.getHardwareVersion(), deviceInfo.getFirmwareVersion());
    }

    public abstract String getId();

    public abstract String getModel();

    public abstract String getNickName();

    public final State getState() {
        return state;
    }

    public abstract String getTitle();

    public abstract boolean isAudioEnabled();

    public void update(DeviceInfo deviceInfo) {
        this.deviceInfo = deviceInfo;
    }

    public void update(DeviceInfo deviceInfo, State state) {
        // Goes through the one-argument update, so subclass overrides also run here before state
        // is set.
        update(deviceInfo);
        this.state = state;
    }

    public enum State {
        PENDING,
        REFUSED,
        READY,
    }
}
