package com.drarano.framework.protocol.entity;

/**
 * Kinds of camera a device entity can be tagged with.
 */
public enum CameraType
{
    APPRO,
    NIPCA,
    ALPHA,
    DCS940L,
    NVR,
    ONVIF,
    UNKNOWN
}
