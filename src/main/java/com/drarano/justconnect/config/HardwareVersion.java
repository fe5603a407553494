/*
 * Gson-mapped settings for one hardware version inside a Parameters entry. They cover two-way
 * audio parameters, a stream profile, feature sets keyed by string, and DNRSupport. DNRSupport is
 * a two-level map from a model, then a firmware key, to Features codes. ChannelCameraView reads
 * DNRSupport with the recorder model and FIRMWARE_DEFAULT to set channel capabilities. Numeric
 * fields missing from the JSON stay 0 and object fields stay null.
 */
package com.drarano.justconnect.config;

import com.google.gson.annotations.SerializedName;

import java.io.Serializable;
import java.util.Map;
import java.util.Set;

public class HardwareVersion implements Serializable {
    /**
     * Inner key for dnrSupport lookups; ChannelCameraView passes it to pick the default firmware's
     * feature set.
     */
    public static final String FIRMWARE_DEFAULT = "default";

    @SerializedName("2Way_audio")
    public TwoWayAudio twoWayAudio;

    /**
     * Outer key is matched against DeviceInfo.getModel() and inner key against a firmware string
     * such as FIRMWARE_DEFAULT; the sets hold Features codes.
     */
    @SerializedName("DNRSupport")
    public Map<String, Map<String, Set<Integer>>> dnrSupport;

    /**
     * Values are Features codes, so compare them with Features.getValue().
     */
    @SerializedName("Feature")
    public Map<String, Set<Integer>> featureMap;

    /**
     * Plain int, so a missing nvr_only key reads as 0.
     */
    @SerializedName("nvr_only")
    public int nvrOnly;

    @SerializedName("profile")
    public Profile profile;

    public Map<String, Map<String, Set<Integer>>> getDnrSupport() {
        return dnrSupport;
    }

    public Map<String, Set<Integer>> getFeatureMap() {
        return featureMap;
    }

    public int getNvrOnly() {
        return nvrOnly;
    }

    public Profile getProfile() {
        return profile;
    }

    public TwoWayAudio getTwoWayAudio() {
        return twoWayAudio;
    }

    public void setDnrSupport(Map<String, Map<String, Set<Integer>>> dnrSupport) {
        this.dnrSupport = dnrSupport;
    }

    public void setFeatureMap(Map<String, Set<Integer>> featureMap) {
        this.featureMap = featureMap;
    }

    public void setNvrOnly(int nvrOnly) {
        this.nvrOnly = nvrOnly;
    }

    public void setProfile(Profile profile) {
        this.profile = profile;
    }

    public void setTwoWayAudio(TwoWayAudio twoWayAudio) {
        this.twoWayAudio = twoWayAudio;
    }

    public static class Profile implements Serializable {
        @SerializedName("codec")
        public String codec;

        @SerializedName("fps")
        public int fps;

        @SerializedName("pid")
        public String pid;

        @SerializedName("resolution")
        public String resolution;

        public String getCodec() {
            return codec;
        }

        public int getFps() {
            return fps;
        }

        public String getPid() {
            return pid;
        }

        public String getResolution() {
            return resolution;
        }

        public void setCodec(String codec) {
            this.codec = codec;
        }

        public void setFps(int fps) {
            this.fps = fps;
        }

        public void setPid(String pid) {
            this.pid = pid;
        }

        public void setResolution(String resolution) {
            this.resolution = resolution;
        }
    }

    public static class TwoWayAudio implements Serializable {

        @SerializedName("channel")
        public int channel;

        @SerializedName("codec")
        public String codec;

        @SerializedName("sampleR")
        public int sampleRate;

        public int getChannel() {
            return channel;
        }

        public String getCodec() {
            // Maps a missing codec to an empty string, so callers can compare it without a null
            // check; the other getters return fields as stored.
            return codec == null ? "" : codec;
        }

        public int getSampleRate() {
            return sampleRate;
        }

        public void setChannel(int channel) {
            this.channel = channel;
        }

        public void setCodec(String codec) {
            this.codec = codec;
        }

        public void setSampleRate(int sampleRate) {
            this.sampleRate = sampleRate;
        }
    }
}
