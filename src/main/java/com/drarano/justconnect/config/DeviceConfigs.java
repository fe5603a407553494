/*
 * Gson-mapped device configuration. The top-level Camera and NVR maps each hold Parameters entries
 * keyed by string. Each Parameters entry has a Hardware map of HardwareVersion entries, which
 * ChannelCameraView reads through the default hardware version. Every level implements
 * Serializable, so a parsed config can travel as one object.
 */
package com.drarano.justconnect.config;

import com.google.gson.annotations.SerializedName;

import java.io.Serializable;
import java.util.Map;

public class DeviceConfigs implements Serializable {
    @SerializedName("Camera")
    public Map<String, Parameters> cameraConfigs;

    /**
     * Stays null when the JSON has no NVR key, because Gson leaves absent fields at their Java
     * default.
     */
    @SerializedName("NVR")
    public Map<String, Parameters> nvrConfigs;

    public Map<String, Parameters> getCameraConfigs() {
        return cameraConfigs;
    }

    public Map<String, Parameters> getNvrConfigs() {
        return nvrConfigs;
    }

    public void setCameraConfigs(Map<String, Parameters> cameraConfigs) {
        this.cameraConfigs = cameraConfigs;
    }

    public void setNvrConfigs(Map<String, Parameters> nvrConfigs) {
        this.nvrConfigs = nvrConfigs;
    }

    public static class Parameters implements Serializable {
        @SerializedName("appearance")
        public String appearance;

        /**
         * Used as the key into hardware: ChannelCameraView looks up the HardwareVersion with this
         * value before reading its DNRSupport.
         */
        @SerializedName("default_hw_version")
        public String defaultHardwareVersion;

        /**
         * Keys must match defaultHardwareVersion for the default lookup to find an entry.
         */
        @SerializedName("Hardware")
        public Map<String, HardwareVersion> hardware;

        public String getAppearance() {
            return appearance;
        }

        public String getDefaultHardwareVersion() {
            return defaultHardwareVersion;
        }

        public Map<String, HardwareVersion> getHardware() {
            return hardware;
        }

        public void setAppearance(String appearance) {
            this.appearance = appearance;
        }

        public void setDefaultHardwareVersion(String defaultHardwareVersion) {
            this.defaultHardwareVersion = defaultHardwareVersion;
        }

        public void setHardware(Map<String, HardwareVersion> hardware) {
            this.hardware = hardware;
        }
    }
}
