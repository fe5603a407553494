/*
 * Two-way audio outcomes; CameraStatus stores twoWayStatus as an int, not this enum.
 */
package com.drarano.justconnect.constant;

public enum TwoWayStatus {
    NO_ERROR,
    NOTSUPPORT,
    SPEAKER_OFF,
    BADRECORDER,
    BADSERVER,
    SERVICEBUSY,
    UNKNOWN,
}
