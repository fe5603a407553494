/*
 * Lays out a camera player as a LinearLayout that stores the device, listener and media objects
 * handed to it and reports details of the playing video. Scale and parent are read through
 * mediaHolder.mediaView, while the codec name comes from the separate mediaView field.
 */
package com.drarano.justconnect.stream;

import android.content.Context;
import android.util.AttributeSet;
import android.view.ViewParent;
import android.widget.LinearLayout;

import com.drarano.media.ui.MediaView;

import app.shared.core.device.Device;
import app.shared.core.player.MediaHolder;

public class CameraPlayer extends LinearLayout {

    public LinearLayout container;
    public MediaView mediaView;
    public Listener listener;
    public Device device;
    public MediaHolder mediaHolder;
    public Context context;

    public CameraPlayer(Context context, AttributeSet attrs) {
        super(context, attrs);
        this.context = context;
    }

    public float getScaleFactor() {
        // mediaHolder must be set before this is called; when it holds no view, the scale falls
        // back to 1.0.
        return mediaHolder.mediaView != null ? mediaHolder.mediaView.getMatrixScale() : 1.0f;
    }

    public ViewParent getViewParent() {
        return mediaHolder.mediaView != null ? mediaHolder.mediaView.getParent() : null;
    }

    public interface Callback {
        void call();
    }

    public interface Listener {
    }

    /**
     * Runs the callback at once on the calling thread; a null callback throws
     * NullPointerException.
     */
    public static void runCallback(Callback callback) {
        callback.call();
    }

    public MediaView getMediaView() {
        return mediaView;
    }

    public String getVideoCodecName() {
        if (mediaView != null) {
            return mediaView.getCodecName();
        }
        else {
            // Fallback label used when the mediaView field has not been set.
            return "UNKNOWN";
        }
    }

    public class MediaViewListener implements MediaView.PlayerListener {
    }

    public void setDevice(Device device) {
        this.device = device;
    }

    public void setListener(Listener listener) {
        this.listener = listener;
    }
}
