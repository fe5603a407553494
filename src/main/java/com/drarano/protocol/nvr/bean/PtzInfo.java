/*
 * Gson-mapped description of one device's PTZ capabilities: preset, home, patrol, auto pan, zoom
 * and focus values, direction counts, and lists of move speeds and focus steps. The
 * @SerializedName strings, not the field names, decide which JSON keys fill each field. Fields can
 * therefore be renamed only if the annotations keep their text.
 */
package com.drarano.protocol.nvr.bean;

import com.google.gson.annotations.SerializedName;

import java.io.Serializable;
import java.util.List;

public class PtzInfo implements Serializable {
    /**
     * Key avdevid, the same key PtzPresetList uses for its deviceId.
     */
    @SerializedName("avdevid")
    public String deviceId;

    @SerializedName("preset")
    public int preset;

    @SerializedName("directionways")
    public int directionWays;

    /**
     * The annotation text must match the device's key exactly, spelling included, or the field
     * stays 0.
     */
    @SerializedName("continuousdiretion")
    public int continuousDirection;

    @SerializedName("oneshotdiretion")
    public int oneshotdirection;

    /**
     * An int whose key is absent from the JSON keeps its default 0, so a real 0 cannot be told
     * apart from a missing key.
     */
    @SerializedName("home")
    public int home;

    @SerializedName("patrol")
    public int patrol;

    @SerializedName("autoPan")
    public int autoPan;

    @SerializedName("zoom")
    public int zoom;

    @SerializedName("focus")
    public int focus;

    /**
     * Null when the key is absent; the getter returns this same list, not a copy.
     */
    @SerializedName("movespeed")
    public List<Integer> moveSpeed;

    @SerializedName("focusstep")
    public List<Integer> focusStep;

    public String getDeviceId() {
        return deviceId;
    }

    public int getPreset() {
        return preset;
    }

    public int getDirectionWays() {
        return directionWays;
    }

    public int getContinuousDirection() {
        return continuousDirection;
    }

    public int getOneshotdirection() {
        return oneshotdirection;
    }

    public int getHome() {
        return home;
    }

    public int getPatrol() {
        return patrol;
    }

    public int getAutoPan() {
        return autoPan;
    }

    public int getZoom() {
        return zoom;
    }

    public int getFocus() {
        return focus;
    }

    public List<Integer> getMoveSpeed() {
        return moveSpeed;
    }

    public List<Integer> getFocusStep() {
        return focusStep;
    }

    public void setDeviceId(String deviceId) {
        this.deviceId = deviceId;
    }

    public void setPreset(int preset) {
        this.preset = preset;
    }

    public void setDirectionWays(int directionWays) {
        this.directionWays = directionWays;
    }

    public void setContinuousDirection(int continuousDirection) {
        this.continuousDirection = continuousDirection;
    }

    public void setOneshotdirection(int oneshotdirection) {
        this.oneshotdirection = oneshotdirection;
    }

    public void setHome(int home) {
        this.home = home;
    }

    public void setPatrol(int patrol) {
        this.patrol = patrol;
    }

    public void setAutoPan(int autoPan) {
        this.autoPan = autoPan;
    }

    public void setZoom(int zoom) {
        this.zoom = zoom;
    }

    public void setFocus(int focus) {
        this.focus = focus;
    }

    public void setMoveSpeed(List<Integer> moveSpeed) {
        this.moveSpeed = moveSpeed;
    }

    public void setFocusStep(List<Integer> focusStep) {
        this.focusStep = focusStep;
    }
}
