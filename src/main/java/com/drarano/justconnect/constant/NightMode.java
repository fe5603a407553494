/*
 * Night-mode values held by CameraStatus.mode.
 */
package com.drarano.justconnect.constant;

public enum NightMode {
    ERROR,
    DAY,
    NIGHT,
    AUTO
}
