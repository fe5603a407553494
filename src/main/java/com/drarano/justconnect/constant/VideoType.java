/*
 * Video codec kinds held in CameraStatus.videotype, with UNKNOWN last.
 */
package com.drarano.justconnect.constant;

public enum VideoType {
    H264,
    MJPEG,
    H265,
    UNKNOWN
}
