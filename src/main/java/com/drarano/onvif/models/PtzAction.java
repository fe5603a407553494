package com.drarano.onvif.models;

/**
 * PTZ Action Types enum
 */

public enum PtzAction {

    /**
     * Pan, tilt and zoom commands, plus a return to home.
     */
    UP, DOWN, LEFT, RIGHT, HOME, ZOOMIN, ZOOMOUT;

    PtzAction() {
    }
}
