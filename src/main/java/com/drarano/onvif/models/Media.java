/*
 * Media service versions, each with a number that OnvifServices compares to find the newest.
 */
package com.drarano.onvif.models;

public enum Media {
    VER10(10),
    VER20(20);


    public int version;

    Media(int version) {
        this.version = version;
    }

    public int getVersion() {
        return version;
    }
}
