/*
 * Gson-mapped preset listing for one device: its id, the count under presetnum and the preset
 * names under presets.
 */
package com.drarano.protocol.nvr.bean;

import com.google.gson.annotations.SerializedName;

import java.io.Serializable;
import java.util.List;

public class PtzPresetList implements Serializable {
    @SerializedName("avdevid")
    public String deviceId;

    /**
     * Read independently of presets; nothing here checks that it equals presetNameList's size, so
     * use the list size when indexing.
     */
    @SerializedName("presetnum")
    public int presetNum;

    @SerializedName("presets")
    public List<String> presetNameList;

    public String getDeviceId() {
        return deviceId;
    }

    public int getPresetNum() {
        return presetNum;
    }

    public List<String> getPresetNameList() {
        return presetNameList;
    }

    public void setDeviceId(String deviceId) {
        this.deviceId = deviceId;
    }

    public void setPresetNum(int presetNum) {
        this.presetNum = presetNum;
    }

    public void setPresetNameList(List<String> presetNameList) {
        this.presetNameList = presetNameList;
    }
}
