package com.drarano.onvif.models;

/**
 * Onvif Type or Service enum
 */

public enum OnvifType {

    /**
     * The kinds of service a request can target.
     */
    DEVICE, MEDIA, IMAGING, PTZ;

    OnvifType() {
    }
}
