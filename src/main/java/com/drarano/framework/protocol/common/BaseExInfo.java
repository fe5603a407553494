/*
 * Bundles the connection settings for one device: host, HTTP and HTTPS ports, connection mode,
 * login and media credentials, token, timeout, Android context, device and a proxy flag. The
 * constructor fills in defaults, and copyFrom moves every field from one bundle into an existing
 * one.
 */
package com.drarano.framework.protocol.common;

import android.content.Context;

import com.drarano.framework.protocol.entity.BaseDevice;

public class BaseExInfo {

    public static enum CONN_TYPE {
        ONLY_HTTP,
        ONLY_HTTPS,
        BOTH_HTTP_FISRT,
        BOTH_HTTPS_FISRT,
        MEDIA_HTTPS
    }

    public String host;
    public int httpPort;
    public int httpsPort;
    public CONN_TYPE connType;
    public String username;
    public String password;
    public String mediaUsername;
    public String mediaPassword;
    public String deviceToken;
    public int timeoutMillis;
    public Context context;
    public BaseDevice device;
    public boolean useProxy;

    public BaseExInfo() {
        this.host = "127.0.0.1";
        this.httpPort = 80;
        this.httpsPort = 443;
        this.connType = CONN_TYPE.ONLY_HTTPS;
        this.username = "admin";
        this.password = "";
        this.mediaUsername = "";
        this.mediaPassword = "";
        this.deviceToken = "";
        this.useProxy = false;

        this.timeoutMillis = 30000;//30s
        this.device = null;
    }

    /**
     * Does nothing if either argument is null. Each field is assigned by reference, so both
     * bundles end up sharing the same context and device objects.
     */
    public static void copyFrom(BaseExInfo dst, BaseExInfo src) {
        if (dst != null && src != null) {
            dst.host = src.host;
            dst.httpPort = src.httpPort;
            dst.httpsPort = src.httpsPort;
            dst.username = src.username;
            dst.password = src.password;
            dst.connType = src.connType;
            dst.mediaUsername = src.mediaUsername;
            dst.mediaPassword = src.mediaPassword;
            dst.deviceToken = src.deviceToken;
            dst.timeoutMillis = src.timeoutMillis;
            dst.context = src.context;
            dst.device = src.device;
            dst.useProxy = src.useProxy;
        }
    }
}
