/*
 * Serializable holder for one channel's address, identity, protocol and feature flags, plus its
 * stream profile names and ProfileInfo entries. Fields are public and can be set directly or
 * through setters. The string getters turn null into an empty string and getProfileInfoList turns
 * null into an empty list, so only reads through those getters are null-safe.
 */
package com.drarano.protocol.nvr.bean;

import com.drarano.framework.protocol.entity.ProfileInfo;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

public class Channel implements Serializable {
    public String ip;
    public String name;
    /**
     * Protocol is a bare int with no named constants here; an unset channel reads 0.
     */
    public int protocol;
    public String mac;
    public String model;
    public String id;
    public boolean home;
    public boolean idStartFromZero;  // The start value of the id of channel,false mean start from 1,true mean start from 0.
    public boolean p;
    public boolean audio;              //whether this device support audio
    public boolean talk;             //whether this device support talk
    public boolean brightness;       //whether this device support brightness
    public boolean preset;            //whether this device support preset
    public boolean t;
    public boolean zoom;

    /**
     * May stay null; getProfiles returns it as is, unlike getProfileInfoList.
     */
    public List<String> profiles;

    public List<ProfileInfo> profileInfoList;

    /**
     * Same null-to-empty rule as getName, getMac, getModel and getId, so callers can compare or
     * concatenate without a null check.
     */
    public String getIp() {
        return ip == null ? "" : ip;
    }

    public String getName() {
        return name == null ? "" : name;
    }

    public int getProtocol() {
        return protocol;
    }

    public String getMac() {
        return mac == null ? "" : mac;
    }

    public String getModel() {
        return model == null ? "" : model;
    }

    public String getId() {
        return id == null ? "" : id;
    }

    public boolean isHome() {
        return home;
    }

    public boolean isPreset() {
        return preset;
    }

    public boolean isIdStartFromZero() {
        return idStartFromZero;
    }

    public boolean isP() {
        return p;
    }

    public boolean isT() {
        return t;
    }

    public boolean isZoom() {
        return zoom;
    }

    public boolean isBrightness() {
        return brightness;
    }

    public boolean isTalk() {
        return talk;
    }

    public boolean isAudio() {
        return audio;
    }

    /**
     * Returns the stored list itself, which can be null, so callers must check before iterating.
     */
    public List<String> getProfiles() {
        return profiles;
    }

    /**
     * The empty list made on null is not stored, so items added to it are lost; call
     * setProfileInfoList to keep a list.
     */
    public List<ProfileInfo> getProfileInfoList() {
        return profileInfoList == null ? new ArrayList<ProfileInfo>() : profileInfoList;
    }

    public void setIp(String ip) {
        this.ip = ip;
    }

    public void setName(String name) {
        this.name = name;
    }

    public void setProtocol(int protocol) {
        this.protocol = protocol;
    }

    public void setMac(String mac) {
        this.mac = mac;
    }

    public void setModel(String model) {
        this.model = model;
    }

    public void setId(String id) {
        this.id = id;
    }

    public void setHome(boolean home) {
        this.home = home;
    }

    public void setPreset(boolean preset) {
        this.preset = preset;
    }

    public void setIdStartFromZero(boolean idStartFromZero) {
        this.idStartFromZero = idStartFromZero;
    }

    public void setP(boolean p) {
        this.p = p;
    }

    public void setT(boolean t) {
        this.t = t;
    }

    public void setZoom(boolean zoom) {
        this.zoom = zoom;
    }

    public void setBrightness(boolean brightness) {
        this.brightness = brightness;
    }

    public void setTalk(boolean talk) {
        this.talk = talk;
    }

    public void setAudio(boolean audio) {
        this.audio = audio;
    }

    /**
     * Keeps the given reference, so later changes by the caller show through getProfiles.
     */
    public void setProfiles(List<String> profiles) {
        this.profiles = profiles;
    }

    public void setProfileInfoList(List<ProfileInfo> profileInfoList) {
        this.profileInfoList = profileInfoList;
    }
}
