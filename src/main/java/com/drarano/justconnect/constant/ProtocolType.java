package com.drarano.justconnect.constant;

/**
 * Unlike Features, these constants carry no numeric code of their own.
 */
public enum ProtocolType {
    /**
     * 未知。
     */
    UNKNOWN,
    /**
     * Nipca 协议。
     */
    NIPCA,
    /**
     * Alpha 协议。
     */
    ALPHA,
    /**
     * Appro 协议。
     */
    APPRO,
    /**
     * 940L 协议。
     */
    DCS940L,
    /**
     * Onvif 协议。
     */
    ONVIF,
    /**
     * Sunell 协议。
     */
    SUNELL,
}
