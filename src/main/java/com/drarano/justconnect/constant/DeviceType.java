/*
 * Device kinds, stored by name in DeviceInfo and DeviceIndex and read back with valueOf.
 */
package com.drarano.justconnect.constant;

public enum DeviceType {
    CAMERA,
    NVR,
}
