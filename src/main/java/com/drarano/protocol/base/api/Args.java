/*
 * Serializable holder of device connection settings: scheme, host, port, credentials, codec,
 * protocol type, profile id and a dauth flag. The fields are public, and setters exist only for
 * codec, profile id and protocol type, so the rest are set by direct assignment.
 */
package com.drarano.protocol.base.api;

import com.drarano.justconnect.constant.ProtocolType;

import java.io.Serializable;

public class Args implements Serializable {
    /**
     * Only protocol and protocolType have defaults; the other fields start as null, 0 or false
     * until assigned.
     */
    public String protocol = "http";
    public String host;
    public int port;
    public String userName;
    public String password;
    public String codec;
    public ProtocolType protocolType = ProtocolType.UNKNOWN;
    public int profileId;
    public boolean dauth;

    public Args() {
    }

    public Args(Args.Builder args) {

    }

    public String getCodec() {
        return codec;
    }

    public void setCodec(String codec) {
        this.codec = codec;
    }

    public String getHost() {
        return host;
    }

    public String getPassword() {
        return password;
    }

    public int getPort() {
        return port;
    }

    public int getProfileId() {
        return profileId;
    }

    public void setProfileId(int profileId) {
        this.profileId = profileId;
    }

    public String getProtocol() {
        return protocol;
    }

    public ProtocolType getProtocolType() {
        return protocolType;
    }

    public void setProtocolType(ProtocolType protocolType) {
        this.protocolType = protocolType;
    }

    public String getUserName() {
        return userName;
    }

    public boolean isDauth() {
        return dauth;
    }

    public static class Builder {
    }

}
