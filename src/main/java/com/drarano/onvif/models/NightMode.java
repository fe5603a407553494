/*
 * Day, night or automatic switching; the constants carry no data.
 */
package com.drarano.onvif.models;

public enum NightMode {

    DAY, NIGHT, AUTO;

    NightMode() {
    }
}
