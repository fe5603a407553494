/*
 * Realm-stored record for one device, keyed by id and also mapped by Gson. It holds address and
 * port, credentials, model, hardware and firmware versions, MAC, nickname, and device and search
 * types. The enum-valued fields are plain strings holding constant names, converted by the typed
 * getters and setters.
 */
package com.drarano.justconnect.data;

import com.drarano.justconnect.constant.DeviceType;
import com.drarano.justconnect.constant.SearchType;
import com.google.gson.annotations.SerializedName;

import io.realm.RealmObject;
import io.realm.annotations.PrimaryKey;

import java.io.Serializable;

public class DeviceInfo extends RealmObject implements Serializable {

    @SerializedName("id")
    @PrimaryKey
    public String id;

    @SerializedName("nick_name")
    public String nickName;

    @SerializedName("deviceType")
    public String deviceType;

    /**
     * Has no SerializedName, so Gson uses the field name password as the JSON key.
     */
    public String password;

    @SerializedName("model")
    public String model;

    @SerializedName("ip")
    public String ip;

    @Deprecated
    public String userId;

    @SerializedName("port")
    public int port;

    @SerializedName("hardware_version")
    public String hardwareVersion;

    @SerializedName("firmware_version")
    public String firmwareVersion;

    @SerializedName("search_type")
    public String searchType;

    @SerializedName("mac")
    public String mac;

    public DeviceInfo() {
        super();
        // New records start as LANDAP; a record whose field is null reads as SearchType.UNKNOWN
        // instead.
        this.searchType = "LANDAP";
    }

    public DeviceType getDeviceType() {
        // Throws on a null or unknown name, unlike getSearchType, which maps null to UNKNOWN.
        return DeviceType.valueOf(deviceType);
    }

    public String getFirmwareVersion() {
        return firmwareVersion;
    }

    public String getHardwareVersion() {
        return hardwareVersion;
    }

    public String getId() {
        return id;
    }

    public String getIp() {
        return ip;
    }

    public String getMac() {
        return mac;
    }

    public String getModel() {
        return model;
    }

    public String getNickName() {
        return nickName;
    }

    public String getPassword() {
        return password;
    }

    public int getPort() {
        return port;
    }

    public SearchType getSearchType() {
        return searchType == null ? SearchType.UNKNOWN : SearchType.valueOf(searchType);
    }

    public String getUserId() {
        return userId;
    }

    public void setDeviceType(DeviceType deviceType) {
        this.deviceType = deviceType.name();
    }

    public void setFirmwareVersion(String firmwareVersion) {
        this.firmwareVersion = firmwareVersion;
    }

    public void setHardwareVersion(String hardwareVersion) {
        this.hardwareVersion = hardwareVersion;
    }

    public void setId(String id) {
        this.id = id;
    }

    public void setIp(String ip) {
        this.ip = ip;
    }

    public void setMac(String mac) {
        this.mac = mac;
    }

    public void setModel(String model) {
        this.model = model;
    }

    public void setNickName(String nickName) {
        this.nickName = nickName;
    }

    public void setPassword(String password) {
        this.password = password;
    }

    public void setPort(int port) {
        this.port = port;
    }

    public void setSearchType(SearchType searchType) {
        // Stores the constant's name; a null argument throws NullPointerException.
        this.searchType = searchType.name();
    }

    public void setUserId(String userId) {
        this.userId = userId;
    }
}
