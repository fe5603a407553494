/*
 * Serializable snapshot of one camera's runtime status, keyed by id. It records night mode,
 * resolution mode, two-way audio status, speaker state, video type and whether decoding runs in
 * software. It has only plain getters and setters, so fields start at Java's null, false or 0.
 */
package com.drarano.justconnect.data;

import com.drarano.justconnect.constant.NightMode;
import com.drarano.justconnect.constant.ResolutionMode;
import com.drarano.justconnect.constant.VideoType;

import java.io.Serializable;

public class CameraStatus implements Serializable {
    public String id;

    public NightMode mode;

    /**
     * The field is named resolution, but its accessors are getResolutionMode and
     * setResolutionMode.
     */
    public ResolutionMode resolution;

    /**
     * Held as an int rather than a TwoWayStatus; when unset it reads 0.
     */
    public int twoWayStatus;

    public boolean speakerStatus;

    public VideoType videotype;

    public boolean isSoftwareDecode;

    public String getId() {
        return id;
    }

    public NightMode getMode() {
        return mode;
    }

    public ResolutionMode getResolutionMode() {
        return resolution;
    }

    public boolean getSpeakerStatus() {
        return speakerStatus;
    }

    public int getTwoWayStatus() {
        return twoWayStatus;
    }

    public VideoType getVideotype() {
        return videotype;
    }

    public boolean isSoftwareDecode() {
        return isSoftwareDecode;
    }

    public void setId(String id) {
        this.id = id;
    }

    public void setMode(NightMode mode) {
        this.mode = mode;
    }

    public void setResolutionMode(ResolutionMode resolution) {
        this.resolution = resolution;
    }

    public void setSoftwareDecode(boolean softwareDecode) {
        isSoftwareDecode = softwareDecode;
    }

    public void setSpeakerStatus(boolean speakerStatus) {
        this.speakerStatus = speakerStatus;
    }

    public void setTwoWayStatus(int twoWayStatus) {
        this.twoWayStatus = twoWayStatus;
    }

    public void setVideotype(VideoType videotype) {
        this.videotype = videotype;
    }
}
