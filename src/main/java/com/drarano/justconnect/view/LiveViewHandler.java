/*
 * Base for a live camera view controller: subclasses supply playback, recording, pan-tilt, talk,
 * zoom and resolution operations, while this class wires touch input and shared dialogs.
 * bindCamera stores the camera, hands it to the subclass through onCameraBound, creates the
 * gesture detector, registers itself as the view's touch listener and prepares a folder under the
 * public Downloads directory. Each touch may first go to the subclass's handleTouch and then to a
 * GestureHandler, which reports the tapped camera to a CameraSelectListener. The bind time is kept
 * for updateRateState, and a Handler turns message 1 into onTimerTick calls.
 */
package com.drarano.justconnect.view;

import android.app.Activity;
import android.content.Context;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageView;

import androidx.annotation.NonNull;

import com.drarano.framework.protocol.common.BaseExInfo;
import com.drarano.justconnect.constant.NightMode;
import com.drarano.justconnect.constant.PresetPoint;
import com.drarano.justconnect.constant.ProtocolType;
import com.drarano.justconnect.constant.Ptz;
import com.drarano.justconnect.constant.Resolution;
import com.drarano.justconnect.data.CameraView;
import com.drarano.justconnect.stream.AppEnum;
import com.torrorel.R;

import d.u.y;

import core.app.main.ui.dialog.MessageDialog;
import core.app.main.live.CapacityError;
import core.app.main.live.PerformCallback;
import core.app.main.live.SnapshotLoader;
import core.app.main.live.TimeUpError;

import core.log.api.Logger;

import java.io.File;

public abstract class LiveViewHandler implements View.OnTouchListener {
    public Context context;
    public View view;
    public GestureDetector gestureDetector;
    /**
     * When true, onTouch passes each event to handleTouch before gesture detection; it is fixed at
     * construction.
     */
    public final boolean forwardTouchEvents;
    /**
     * Camera set by bindCamera; may be null, in which case onCameraBound is skipped and touch
     * downs pass null onward.
     */
    public CameraView cameraView;
    /**
     * Optional; onDown notifies it only when it is non-null and a camera is bound.
     */
    public CameraSelectListener cameraSelectListener;
    /**
     * Set by bindCamera to the Downloads directory plus the app label; empty until then.
     */
    public String downloadDir = "";

    /**
     * Epoch milliseconds of the last bind with a non-null camera; updateRateState counts a rating
     * only within 8000 ms of it.
     */
    public long lastTouchTime = 0;

    public interface CameraSelectListener {
        void onCameraSelected(String cameraName, String cameraId);
    }

    public enum StreamType {
        HTTP,
        RTSP
    }

    public enum ResolutionState {
        RESTART,
        PENDING,
        READY
    }

    /**
     * Created without a Looper argument, so it uses the looper of the thread that builds this
     * object; only what == 1 reaches onTimerTick, other codes get default handling.
     */
    public Handler handler = new Handler() {
        @Override
        public void handleMessage(@NonNull Message msg) {
            switch (msg.what) {
                case 1:
                    onTimerTick();
                    break;
                default:
                    super.handleMessage(msg);
            }
        }
    };

    public LiveViewHandler(Context context, View view, boolean forwardTouchEvents) {
        this.context = context;
        this.view = view;
        this.forwardTouchEvents = forwardTouchEvents;
    }

    public abstract void onTimerTick();

    public abstract void play();

    public abstract void stop();

    public abstract void setMicMuted(boolean muted);

    public abstract void setAppEnumListener(AppEnumListener appEnumListener);

    public void showSnapshot(final View snapshotLayout, final Bitmap bitmap, BaseExInfo info, ProtocolType protocolType) {
        // The value from y.C is captured before the hop to the UI thread; when it equals 1 the
        // description text is made visible.
        final int deviceOrientation = y.C(context);
        try {
            ((Activity) context).runOnUiThread(() -> {
                if (deviceOrientation == 1) {
                    snapshotLayout.findViewById(R.id.description_textView)
                            .setVisibility(View.VISIBLE);
                }
                snapshotLayout.setVisibility(View.VISIBLE);
                ImageView snapshotImage = snapshotLayout.findViewById(R.id.snapshot_imageView);
                if (null != null) {
                    snapshotImage.setImageBitmap(null);
                } else {
                    // Loading runs on a new thread so the UI thread is not blocked; the loader
                    // gets this handler, the stream info and the target ImageView.
                    new Thread(new SnapshotLoader(this, info, protocolType, snapshotImage)).start();
                }
            });
        } catch (Exception e) {
            Logger.d(e, e.getMessage());
        }
    }

    public abstract void takeSnapshot();

    public abstract void startRecording();

    public abstract void stopRecording();

    public abstract void onPause();

    public abstract void onConfigChanged(Configuration newConfig);

    public abstract boolean isRecording();

    public abstract boolean isPlaying();

    /**
     * Binds to the given camera and prepares touch handling and the download folder.
     *
     * @param cameraView The {@link CameraView} to be bound to.
     */
    public void bindCamera(CameraView cameraView, PerformCallback callback) {
        // Stored before the null check, so passing null clears an earlier binding while the touch
        // and folder setup below still runs.
        this.cameraView = cameraView;
        if (cameraView != null) {
            // Starts the 8-second window checked by updateRateState.
            lastTouchTime = System.currentTimeMillis();
            this.onCameraBound(cameraView, callback);
        }

        // A new GestureHandler per bind, so its double-tap flag starts false again.
        gestureDetector = new GestureDetector(context, new GestureHandler());
        view.setOnTouchListener(this);
        // Example: for an app labelled Foo the folder is the Downloads directory followed by /Foo.
        downloadDir = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS)
                + "/" + context.getApplicationInfo().loadLabel(context.getPackageManager());
        File file = new File(this.downloadDir);
        // mkdirs also creates any missing parent directories.
        if (!file.exists()) {
            file.mkdirs();
        }
    }

    public abstract void onCameraBound(CameraView cameraView, PerformCallback callback);

    public abstract boolean handleTouch(MotionEvent event);

    public abstract void setMuted(boolean muted);

    public abstract void resetZoom();

    public abstract void setZoom(int zoom);

    @Override
    public boolean onTouch(View v, MotionEvent event) {
        // Null input is consumed without any handling.
        if (v == null || event == null) {
            return true;
        }
        if (forwardTouchEvents) {
            // Failures in the subclass are logged and swallowed so gesture detection still sees
            // the event.
            try {
                handleTouch(event);
            } catch (Exception e) {
                Logger.d(e, e.getMessage());
            }
        }

        // gestureDetector only exists after bindCamera, which also registers this listener; the
        // returned value decides whether the view keeps receiving the gesture.
        return gestureDetector.onTouchEvent(event);
    }

    public abstract void stopPtz();

    public abstract void setNightMode(NightMode mode);

    public abstract void refresh();

    public abstract void gotoPreset(PresetPoint presetPoint);

    public abstract void startPtzMove(Ptz ptzOperate);

    public abstract void stopPtzMove(Ptz ptzOperate);

    public abstract void startTalk();

    public abstract void stopTalk();

    public abstract void setResolution(Resolution resolution);

    public abstract void switchStream();

    public abstract void setFullScreen(boolean fullScreen);
    /**
     * Custom gesture handler
     */

    public class GestureHandler extends GestureDetector.SimpleOnGestureListener {
        /**
         * Set on the first double tap while a camera is bound and not cleared in this class, so
         * only that first double tap is forwarded per handler instance.
         */
        public boolean doubleTapHandled;

        @Override
        public boolean onDown(MotionEvent e) {
            // With a camera bound, its id and title go to y.g1 and the listener; without one, y.a1
            // gets null.
            if (cameraView != null) {
                y.g1(context, cameraView.getId());
                String title = cameraView.getTitle();
                String id = cameraView.getId();
                if (null != cameraSelectListener) {
                    cameraSelectListener.onCameraSelected(title, id);
                }
                y.a1(context, cameraView, false);
            } else {
                y.a1(context, null, false);
            }
            // Returning true on down keeps the rest of the gesture coming, which double-tap
            // detection needs.
            return true;
        }

        @Override
        public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX, float distanceY) {
            // Scrolls are left unconsumed.
            return false;
        }

        @Override
        public boolean onDoubleTap(MotionEvent e) {
            // Locking the handler stops two concurrent calls from both passing the flag check.
            synchronized (this) {
                if (cameraView != null && !doubleTapHandled) {
                    doubleTapHandled = true;
                    y.a1(context, cameraView, true);
                }
                return true;
            }
        }
    }

    /**
     * Acts at most once each time rate_first_into is set, because the flag is cleared at the end.
     * Example: bound at t, called at t + 5000 ms with rate false and rateLaterCount 2, the success
     * count rises by one; at t + 9000 ms it does not, yet the flag is still cleared.
     */
    public synchronized void updateRateState() {
        if (d.q.a.a(this.context).getBoolean("rate_first_into", false)) {
            boolean rated = d.q.a.a(this.context).getBoolean("rate", false);
            final int rateLaterCount = y.V(context);
            if (!rated && rateLaterCount < 3
                    && (System.currentTimeMillis() - lastTouchTime) <= 8 * 1000) {
                // Read and rewrite of the counter; commit writes synchronously.
                d.q.a.a(this.context).edit().putInt("rate_successful_count", d.q.a.a(this.context)
                        .getInt("rate_successful_count", 0) + 1).commit();
            }
            // Cleared whether or not the count was raised.
            d.q.a.a(this.context).edit().putBoolean("rate_first_into", false).commit();
        }
    }

    public void showRecordingCapacityDialog() {
        // Only the confirm label is set; the context must be an Activity for the cast when
        // showing.
        MessageDialog dialog = MessageDialog.create(context.getString(R.string.message_recording_not_enough_capacity),
                CapacityError.DEFAULT, false);
        dialog.confirmText = context.getString(R.string.action_confirm);
        y.k1((Activity) context, dialog, null);
    }

    public void showRecordingTimeUpDialog() {
        // Same flow as showRecordingCapacityDialog, with the time-up message and error.
        MessageDialog dialog = MessageDialog.create(context.getString(R.string.message_recording_time_up),
                TimeUpError.DEFAULT, false);
        dialog.confirmText = context.getString(R.string.action_confirm);
        y.k1((Activity) context, dialog, null);
    }

    public interface AppEnumListener {
        void onAppEnumChanged(AppEnum appEnum);
    }
}
