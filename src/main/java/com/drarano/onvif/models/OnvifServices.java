/*
 * Holds a device's service endpoint paths, which all start at the same default path. Its
 * per-media-version path map also tracks the highest version registered.
 */
package com.drarano.onvif.models;

import java.util.HashMap;
import java.util.Map;

/**
 * Onvif Services Paths
 */

public class OnvifServices {

    public String deviceServicePath;
    public String mediaServicePath;
    public String imagingServicePath;
    public Map<Media, String> pathsByMedia;
    public Media latestMedia;

    public OnvifServices() {
        deviceServicePath = "/onvif/device_service";
        mediaServicePath = "/onvif/device_service";
        imagingServicePath = "/onvif/device_service";
        latestMedia = Media.VER10;

        pathsByMedia = new HashMap<Media, String>(){
            {put(Media.VER10, "/onvif/device_service");put(Media.VER20, "/onvif/device_service");}
        };
    }

    /**
     * Stores the path for that version and raises latestMedia only on a strictly higher number, so
     * registering VER20 and then VER10 keeps VER20.
     */
    public void putPath(String path, Media media) {
        if (media.getVersion() > latestMedia.getVersion()) {
            latestMedia = media;
        }
        pathsByMedia.put(media, path);
    }

}
