/*
 * Gson-mapped description of a camera's stream options, each with a plain getter and setter. It
 * holds the GOP length and profile format as strings, a profile count as an int, and lists of
 * supported resolutions, qualities, frame rates, bitrates and similar values.
 */
package com.drarano.protocol.camera.bean;

import com.google.gson.annotations.SerializedName;

import java.io.Serializable;
import java.util.List;

public class StreamInfo implements Serializable {

    @SerializedName("goplengths")
    public String goplengths;
    @SerializedName("vprofileformat")
    public String vprofileformat;
    /**
     * Read as an int, so it stays 0 when the key is missing from the JSON.
     */
    @SerializedName("vprofilenum")
    public int vprofilenum;
    /**
     * A list is null, not empty, when its key is absent, so check it before iterating.
     */
    @SerializedName("resolutions")
    public List<String> resolutions;
    @SerializedName("qualities")
    public List<String> qualities;
    @SerializedName("framerates")
    public List<String> framerates;
    @SerializedName("videos")
    public List<String> videos;
    @SerializedName("aspectratios")
    public List<String> aspectratios;
    @SerializedName("abitrates")
    public List<String> abitrates;
    @SerializedName("qualitymodes")
    public List<String> qualitymodes;
    @SerializedName("cvbrbitrates")
    public List<String> cvbrbitrates;
    @SerializedName("vbitrates")
    public List<String> vbitrates;

    public String getGoplengths() {
        return goplengths;
    }

    public void setGoplengths(String goplengths) {
        this.goplengths = goplengths;
    }

    public String getVprofileformat() {
        return vprofileformat;
    }

    public void setVprofileformat(String vprofileformat) {
        this.vprofileformat = vprofileformat;
    }

    public int getVprofilenum() {
        return vprofilenum;
    }

    public void setVprofilenum(int vprofilenum) {
        this.vprofilenum = vprofilenum;
    }

    /**
     * Hands back the stored list itself, so changes made through it alter this object.
     */
    public List<String> getResolutions() {
        return resolutions;
    }

    /**
     * Keeps the caller's list by reference without copying it.
     */
    public void setResolutions(List<String> resolutions) {
        this.resolutions = resolutions;
    }

    public List<String> getQualities() {
        return qualities;
    }

    public void setQualities(List<String> qualities) {
        this.qualities = qualities;
    }

    public List<String> getFramerates() {
        return framerates;
    }

    public void setFramerates(List<String> framerates) {
        this.framerates = framerates;
    }

    public List<String> getVideos() {
        return videos;
    }

    public void setVideos(List<String> videos) {
        this.videos = videos;
    }

    public List<String> getAspectratios() {
        return aspectratios;
    }

    public void setAspectratios(List<String> aspectratios) {
        this.aspectratios = aspectratios;
    }

    public List<String> getAbitrates() {
        return abitrates;
    }

    public void setAbitrates(List<String> abitrates) {
        this.abitrates = abitrates;
    }

    public List<String> getQualitymodes() {
        return qualitymodes;
    }

    public void setQualitymodes(List<String> qualitymodes) {
        this.qualitymodes = qualitymodes;
    }

    public List<String> getCvbrbitrates() {
        return cvbrbitrates;
    }

    public void setCvbrbitrates(List<String> cvbrbitrates) {
        this.cvbrbitrates = cvbrbitrates;
    }

    public List<String> getVbitrates() {
        return vbitrates;
    }

    /**
     * Like every setter here, assigns the value as given, with no null check.
     */
    public void setVbitrates(List<String> vbitrates) {
        this.vbitrates = vbitrates;
    }
}
