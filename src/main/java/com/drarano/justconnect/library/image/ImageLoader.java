/*
 * Types for image loading: source kinds, display transforms and a Params bag of size, corner
 * radius, placeholder resource and request headers. These sit beside a pluggable Engine.
 */
package com.drarano.justconnect.library.image;

import androidx.annotation.NonNull;

import java.util.Map;

public class ImageLoader {

    public enum Type {
        NORMAL,
        CAMERA,
        VIDEO,
        ONVIF_CAMERA
    }

    public enum Transform {
        NORMAL,
        CIRCLE,
        SQUARE,
        BLUR
    }

    /**
     * Listener and Engine declare no methods here. They serve only as type markers.
     */
    public interface Listener {

    }

    public interface Engine {

    }

    public static class Params {

        public int width;
        public int height;
        public int radius;
        public int placeholder;
        public Map<String, String> headers;

    }

    /**
     * Public and mutable, even though the constructor requires a non-null value.
     */
    public Engine engine;

    public ImageLoader(@NonNull Engine engine) {
        this.engine = engine;
    }

}
