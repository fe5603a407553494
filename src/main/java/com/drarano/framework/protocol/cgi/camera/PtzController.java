/*
 * Declares the PTZAction direction and zoom values and three single-method callback interfaces for
 * boolean or path-array results. It also holds a shared instance that getInstance creates on first
 * use; the public instance field can be read or replaced directly.
 */
package com.drarano.framework.protocol.cgi.camera;

public class PtzController
{
    String tag;

    public enum PTZAction {
        UPLEFT,
        UP,
        UPRIGHT,
        LEFT,
        HOME,
        RIGHT,
        DOWNLEFT,
        DOWN,
        DOWNRIGHT,
        ZOOMIN,
        ZOOMOUT
    }

    public interface OnEnabledListener {
        void onEnabled(boolean ret);
    }

    public interface OnStateListener {
        void onState(boolean ret);
    }

    public interface OnPathsListener {
        void onPaths(String[] paths);
    }

    public static PtzController instance;
    public PtzController()
    {
        tag = "PtzController";
    }

    public static PtzController getInstance() {
        if (instance == null) {
            instance = new PtzController();
        }
        return instance;
    }
}
