/*
 * Runs one live view for either a camera or an NVR channel and picks the backend once, in the
 * constructor. For an NVR it builds an NvrSession tied to the given layout. For a camera it builds
 * a CameraPlayer with a MediaView, an AudioPlayer and a pinch-zoom touch handler, and adds them to
 * the layout. connect() runs network and device-state checks on a worker thread while holding the
 * CameraSession lock; the session then reports progress through playerCallback, which starts video
 * and audio for cameras and forwards NVR states to the PlayerListener. For cameras, startRecording
 * opens a raw audio file that audioCallback fills, and stopRecording converts it.
 */
package com.drarano.justconnect.stream;

import android.content.ContentResolver;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Matrix;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Handler;
import android.provider.Settings;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.ScaleGestureDetector;
import android.view.TextureView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;

import com.drarano.framework.protocol.entity.BaseDevice;
import com.drarano.framework.protocol.entity.ProfileInfo;
import com.drarano.hdecoder.video.VideoDecoder.DecoderType;
import com.drarano.justconnect.data.CameraView;
import com.drarano.media.player.VideoPlayer;
import com.drarano.media.ui.CustomTextureView;
import com.drarano.media.ui.MediaData;
import com.drarano.media.ui.MediaView;
import com.drarano.nvrplayer.AUDIO_TYPE;
import com.drarano.nvrplayer.streamPlayer;
import com.drarano.nvrstreamer.NVRStreamDefine;
import com.torrorel.R;

import support.prefs.PreferenceStore;
import support.util.DeviceUtils;

import app.core.audio.AudioEventHandler;
import app.core.audio.AudioPlayer;
import app.core.audio.model.camera.CameraDeviceInfo;
import app.core.audio.stream.AudioBuffer;
import app.core.audio.stream.AudioInputThread;
import app.core.audio.stream.AudioOutputThread;
import app.core.base.common.util.log.TraceLogger;
import app.core.base.common.util.settings.SettingsReader;
import app.core.codec.video.StreamDecoder;
import app.core.convert.audio.RawToAacConverter;
import app.core.device.model.Device;
import app.core.device.session.CameraSession;
import app.core.device.session.NvrSession;
import app.core.device.session.ZoomTouchHandler;
import app.core.nvr.FileRecorder;
import app.core.nvr.G711Player;
import app.core.nvr.PcmPlayer;
import app.core.record.event.RecordEventListener;
import app.diagnostics.log.Logger;

import java.io.BufferedOutputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.ByteBuffer;
import java.nio.ShortBuffer;
import java.text.SimpleDateFormat;
import java.util.Date;

/**
 * Implements CameraPlayer.Listener so that events from the embedded camera player reach
 * eventListener through onPlayerEvent.
 */
public class PlayerController implements CameraPlayer.Listener {
    public Context context;
    public Device device;

    /**
     * Fixed at construction. In NVR mode only nvrPlayer is built; in CAMERA mode only cameraPlayer
     * and audioPlayer are built. The unused members stay null, so each method must branch on this
     * value before it touches them.
     */
    public PlayerDeviceType deviceType;
    public enum PlayerDeviceType {CAMERA, NVR}

    /**
     * Built in both modes. Its monitor serialises the connect worker thread with disconnect(), and
     * its callback field doubles as a cancel flag.
     */
    public CameraSession session;

    /**
     * Passed to the CameraSession at construction. Changing it later has no effect on the session
     * that already exists.
     */
    public boolean audioEnabled = false;
    public AudioPlayer audioPlayer;
    /**
     * Set false on CONNECT_SUCCESS and true on AUDIO_CONNECTED, so it tracks whether the session
     * has delivered an audio stream since the last connect.
     */
    public boolean audioConnected;
    /**
     * Holds the audio InputStream most recently taken from the stream thread on AUDIO_CONNECTED.
     * It is null if the thread had none.
     */
    public InputStream audioStream;

    /**
     * May be null. Every call site checks it before forwarding.
     */
    public PlayerListener eventListener;

    public NvrSession nvrPlayer;
    public CameraPlayer cameraPlayer;

    /**
     * Receives the events playerCallback sorts: onConnected for NVR_STATUS_CAM_PLAY, onStatus for
     * the four NVR loading, connected, keepalive and disconnect states, and onEvent for every
     * other status, including the error statuses raised by connect().
     */
    public interface PlayerListener {
        void onConnected(Device device);

        void onEvent(Device device, AppEnum event);

        void onStatus(Device device, AppEnum event);

        void onError(Device device);
    }

    /**
     * Requires a non-null videoLayout in camera mode, because the player tree is added to it. In
     * NVR mode a null channelId becomes Integer.valueOf(""), and that, like any non-numeric id,
     * throws NumberFormatException, so construction fails.
     */
    public PlayerController(Context context, Device device, boolean audioEnabled, FrameLayout videoLayout, PlayerDeviceType deviceType) {
        this.context = context;
        this.device = device;
        this.audioEnabled = audioEnabled;

        // The callback is attached at once so that any status the session raises lands in
        // playerCallback. disconnect() clears it, and connect() sets it again.
        this.session = new CameraSession(context, device, audioEnabled);
        this.session.callback = playerCallback;

        this.deviceType = deviceType;
        // Starts at 1.0 for both modes. In camera mode the touch-handler setup below overwrites it
        // with the handler's minScale.
        this.device.scale = 1.0;

        if (deviceType == PlayerDeviceType.NVR) {
            // The stored random id defaults to an empty string when the preference has never been
            // written.
            final String randId = PreferenceStore.getPreferences(context).getString("nvr_rand_id", "");
            this.nvrPlayer = new NvrSession(device.host, device.port,
                    Integer.valueOf(device.channelId != null ? device.channelId : ""),
                    device.url, device.path, randId, device.sessionKey);
            this.nvrPlayer.context = context;
            this.nvrPlayer.videoLayout = videoLayout;
            this.nvrPlayer.autoPlay = false;

            // The connect worker and disconnect() both take the NVR route only when this reference
            // is non-null and the device has nvrInfo.
            this.session.nvrSession = nvrPlayer;
        } else {
            // The AudioPlayer gets a separate CameraDeviceInfo built from the device.
            // playbackEnabled is copied into each output thread created on AUDIO_CONNECTED.
            this.audioPlayer = new AudioPlayer(context, toCameraDevice(device));
            this.audioPlayer.callback = this.audioCallback;
            this.audioPlayer.playbackEnabled = true;

            // Create cameraPlayer for camera
            this.cameraPlayer = new CameraPlayer(this.context, null);
            // MATCH_PARENT in both directions so the player fills the RelativeLayout, which in
            // turn fills videoLayout.
            final LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
            this.cameraPlayer.setLayoutParams(params);

            // Also add cameraPlayer to videoLayout
            RelativeLayout layout = new RelativeLayout(this.context);
            final RelativeLayout.LayoutParams layoutParams =
                    new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
            layout.setLayoutParams(layoutParams);
            layout.addView(this.cameraPlayer);
            videoLayout.addView(layout);

            // Associate cameraPlayer with device
            CameraPlayer player = this.cameraPlayer;
            MediaView mediaView = new MediaView(this.context);
            player.device = this.device;
            player.mediaView = mediaView;
            // Inflates the player layout into the CameraPlayer and then moves the MediaView into
            // the videoView container. Android lets a view have only one parent, so any existing
            // parent is detached first. Any exception is only logged, which leaves the player
            // without a working video container.
            try {
                ((LayoutInflater) player.context.getSystemService("layout_inflater")).inflate(R.layout.camera_view_player, player);
                player.videoContainer = (LinearLayout) player.findViewById(R.id.videoView);
                if (player.mediaView != null) {
                    LinearLayout parent = (LinearLayout) player.mediaView.getParent();
                    if (parent != null) {
                        parent.removeView(player.mediaView);
                    }
                    player.videoContainer.addView(player.mediaView);
                }
                // Matrix mode lets the touch handler zoom and pan the picture. Background colour 0
                // is fully transparent ARGB.
                player.mediaView.setUseMatrix(true);
                player.mediaView.setBackgroundColor(0);
            } catch (Exception e) {
                Logger.error(e, e.getMessage());
            }

            // Pinch zoom and drag handling for the video view
            ZoomTouchHandler touchHandler = new ZoomTouchHandler();
            player.touchHandler = touchHandler;
            touchHandler.mediaView = player.mediaView;
            touchHandler.device = player.device;
            // ScaleListener is an inner class of ZoomTouchHandler, so it is created against this
            // handler instance.
            touchHandler.scaleDetector = new ScaleGestureDetector(player.context, touchHandler.new ScaleListener());
            BaseDevice handlerDevice = touchHandler.device;
            float minScale = touchHandler.minScale;
            // The device's scale, the view's allowed range and the view itself all start at
            // minScale. handleTouch later snaps back to this same minimum.
            handlerDevice.scale = minScale;
            touchHandler.mediaView.setScaleRange(minScale, touchHandler.maxScale);
            touchHandler.mediaView.resetScale();

            // Registers this controller so that CameraPlayer events are forwarded through
            // onPlayerEvent.
            this.cameraPlayer.setListener(this);
        }
    }

    /**
     * Copies the fields of a Device one by one into a new CameraDeviceInfo. The type is always
     * CAMERA_DEVICE, whatever the source type. device.extras must be non-null, or the extras copy
     * throws NullPointerException.
     */
    public static CameraDeviceInfo toCameraDevice(Device device) {
        CameraDeviceInfo cameraDevice = new CameraDeviceInfo();

        cameraDevice.firmware = device.firmware;

        // DeviceExtras is a non-static inner class, so a throwaway BaseDevice supplies the outer
        // instance it needs.
        BaseDevice.DeviceExtras deviceExtras = new BaseDevice().new DeviceExtras();
        deviceExtras.speaker = device.extras.speaker;
        deviceExtras.zoom = device.extras.zoom;
        deviceExtras.motion = device.extras.motion;
        deviceExtras.ptz = device.extras.ptz;
        deviceExtras.nightVision = device.extras.nightVision;
        deviceExtras.privacy = device.extras.privacy;
        deviceExtras.led = device.extras.led;
        deviceExtras.wdr = device.extras.wdr;
        deviceExtras.flip = device.extras.flip;
        deviceExtras.mirror = device.extras.mirror;
        deviceExtras.audio = device.extras.audio;
        deviceExtras.sdCard = device.extras.sdCard;
        deviceExtras.sound = device.extras.sound;
        cameraDevice.extras = deviceExtras;

        cameraDevice.token = device.token;
        cameraDevice.region = device.region;
        cameraDevice.hardware = device.hardware;
        cameraDevice.mac = device.mac;
        cameraDevice.relay = device.relay;
        cameraDevice.displayName = device.displayName;
        cameraDevice.name = device.name;
        cameraDevice.url = device.url;
        cameraDevice.path = device.path;
        cameraDevice.deviceType = BaseDevice.DeviceType.CAMERA_DEVICE;

        cameraDevice.host = device.host;
        cameraDevice.port = device.port;
        cameraDevice.uid = device.uid;
        cameraDevice.securePort = device.securePort;
        cameraDevice.serial = device.serial;
        cameraDevice.model = device.model;
        cameraDevice.cloudId = device.cloudId;

        // Assigns port and securePort again through Integer.valueOf. If that conversion throws,
        // the error is logged and the values copied directly above are kept.
        try {
            cameraDevice.port = Integer.valueOf(device.port);
            cameraDevice.securePort = Integer.valueOf(device.securePort);
        } catch (Exception e) {
            Logger.error(e, e.getMessage());
        }

        return cameraDevice;
    }

    /**
     * Runs on whatever thread the session reports from. On CONNECT_SUCCESS in camera mode it
     * silences audio and starts the video view from the session's video stream. On AUDIO_CONNECTED
     * it rebuilds the audio reader and output threads. The NVR statuses and everything else are
     * routed to eventListener.
     */
    public CameraSession.SessionCallback playerCallback = new CameraSession.SessionCallback() {
        @Override
        public void onSession(AppEnum status, Device device) {
            if (status == AppEnum.CONNECT_SUCCESS) {
                audioConnected = false;
                if (deviceType == PlayerDeviceType.CAMERA) {
                    audioPlayer.setActive(false);

                    // streamThread is null until connect() has created it, or after disconnect()
                    // has cleared it. In either case no video is started.
                    InputStream stream = session.streamThread == null ? null : session.streamThread.videoStream;
                    if (stream != null && deviceType == PlayerDeviceType.CAMERA) {
                        ProfileInfo profile = PlayerController.this.device.profile;
                        if (profile != null) {
                            MediaData data = new MediaData();
                            // Maps the profile type string: "H264" gives H264, "H265" gives H265,
                            // and any other string falls through to MJPEG.
                            data.decoderType =
                                    profile.getProfileType().equals("H264")
                                            ? DecoderType.H264
                                            : profile.getProfileType().equals("H265")
                                            ? DecoderType.H265
                                            : DecoderType.MJPEG;
                            data.sourceType = MediaData.SourceType.STREAMING;
                            Device source = PlayerController.this.device;
                            data.brightness = source.videoHeight;
                            data.volume = source.videoWidth;
                            data.channel = source.channel;
                            data.url = source.url;
                            data.path = source.path;

                            final String sourceInfo = String.format("%d x %d", source.videoWidth, source.videoHeight);

                            if (cameraPlayer.mediaView != null)
                                cameraPlayer.mediaView.setMediaData(data);
                            MediaView mediaView = cameraPlayer.mediaView;
                            if (mediaView != null) {
                                // Resets the zoom and clears sourceFile so the view plays the live
                                // stream instead of a file. The play message is posted through the
                                // view's own handler with a 1000 ms delay.
                                mediaView.zoomLevel = 1.0F;
                                mediaView.videoStream = stream;
                                mediaView.sourceFile = null;
                                Handler handler = mediaView.handler;
                                handler.sendMessageDelayed(handler.obtainMessage(mediaView.playMessage, null), 1000L);
                            }
                        }
                    }
                }
            } else if (status == AppEnum.AUDIO_CONNECTED) {
                // Refreshes deviceInfo from the current device, then wires a reader thread (stream
                // to buffer) and an output thread (buffer to playback) around one shared
                // AudioBuffer. The reader starts first.
                audioConnected = true;
                if (deviceType == PlayerDeviceType.CAMERA) {
                    audioPlayer.deviceInfo = toCameraDevice(PlayerController.this.device);

                    InputStream stream = session.streamThread == null ? null : session.streamThread.audioStream;
                    audioStream = stream;
                    audioPlayer.stream = stream;

                    if (stream != null) {
                        // stop() runs before readerThread and playbackThread are replaced by the
                        // new threads built below.
                        audioPlayer.stop();
                        AudioBuffer buffer = new AudioBuffer();
                        (audioPlayer.readerThread = new AudioInputThread(audioPlayer.stream, audioPlayer.deviceInfo, buffer, audioPlayer.callback)).start();
                        AudioOutputThread outputThread = new AudioOutputThread(audioPlayer.deviceInfo, buffer, new AudioEventHandler(audioPlayer));
                        audioPlayer.playbackThread = outputThread;
                        outputThread.playbackEnabled = audioPlayer.playbackEnabled;
                        outputThread.start();
                        AudioOutputThread playbackThread = audioPlayer.playbackThread;
                        // paused and outputLevel are copied after start(), so the new thread takes
                        // on the player's current pause state and level from this point.
                        playbackThread.paused = audioPlayer.paused;
                        playbackThread.outputLevel = audioPlayer.outputLevel;
                    } else {
                        TraceLogger.trace("AudioPlayer", "play", "Trace: play stream is null");
                    }
                }
            } else if (status == AppEnum.NVR_STATUS_CAM_PLAY) {
                // Only NVR_STATUS_CAM_PLAY counts as connected for the listener. Camera
                // CONNECT_SUCCESS does not call onConnected here.
                if (eventListener != null) eventListener.onConnected(device);
            } else if (status == AppEnum.NVR_STATUS_LOADING ||
                    status == AppEnum.NVR_STATUS_CONNECTED ||
                    status == AppEnum.NVR_STATUS_KEEPALIVE ||
                    status == AppEnum.NVR_STATUS_DISCONNECT) {
                if (eventListener != null) eventListener.onStatus(device, status);
            } else {
                if (eventListener != null) eventListener.onEvent(device, status);
            }
        }
    };

    /**
     * Returns without any callback when the device is null or of UNKNOWN type. All network work
     * happens on a new thread, so this returns immediately, and results arrive only through
     * playerCallback.
     */
    public void connect() {
        if (device == null || device.deviceType == BaseDevice.DeviceType.UNKNOWN_DEVICE) {
            return;
        }
        if (deviceType == PlayerDeviceType.CAMERA) {
            if (cameraPlayer.mediaView != null)
                cameraPlayer.mediaView.setListener(cameraPlayer.new MediaListener());
            audioPlayer.setActive(false);
        }
        // disconnect() sets the callback to null. Restoring it here lets a connect after a
        // disconnect report events again.
        session.callback = playerCallback;
        final Thread thread = new Thread() {
            @Override
            public void run() {
                CameraSession cameraSession = PlayerController.this.session;
                // Holds the session lock for the whole attempt. If disconnect() cleared the
                // callback before this thread got the lock, the null check below treats the
                // attempt as cancelled and returns silently.
                synchronized (cameraSession) {
                    if (cameraSession.callback == null) {
                        return;
                    }
                    try {
                        // The network checks are skipped in offline mode. Otherwise airplane mode,
                        // read from Settings.System as a non-zero "airplane_mode_on", reports
                        // ERROR_AIRPLANE_MODE. Having no connected or connecting active network
                        // and no other connection reports ERROR_NO_NETWORK_CONNECTED.
                        if (!DeviceUtils.isOfflineMode(cameraSession.context)) {
                            ContentResolver contentResolver = cameraSession.context.getContentResolver();
                            if (Settings.System.getInt(contentResolver, "airplane_mode_on", 0) != 0) {
                                cameraSession.callback.onSession(AppEnum.ERROR_AIRPLANE_MODE, cameraSession.device);
                                return;
                            }
                            NetworkInfo activeNetworkInfo = ((ConnectivityManager) cameraSession.context.getSystemService("connectivity"))
                                    .getActiveNetworkInfo();
                            boolean connected = activeNetworkInfo != null && activeNetworkInfo.isConnectedOrConnecting();
                            if (!connected && !DeviceUtils.hasOtherConnection(cameraSession.context)) {
                                cameraSession.callback.onSession(AppEnum.ERROR_NO_NETWORK_CONNECTED, cameraSession.device);
                                return;
                            }
                        }
                        // A PENDING device ends the attempt with no callback at all. A REFUSED
                        // device is reported with the same error as a missing network.
                        if (CameraView.State.PENDING.equals(cameraSession.device.state)) {
                            return;
                        }
                        if (CameraView.State.REFUSED.equals(cameraSession.device.state)) {
                            cameraSession.callback.onSession(AppEnum.ERROR_NO_NETWORK_CONNECTED, cameraSession.device);
                            return;
                        }
                        // NVR route: if the name, model and IP are all empty, it gives up without
                        // a callback. If any of them is null, the resulting NullPointerException
                        // is caught below and only printed.
                        if (cameraSession.nvrSession != null && cameraSession.device.nvrInfo != null) {
                            String name = cameraSession.device.nvrInfo.getName();
                            String model = cameraSession.device.nvrInfo.getModel();
                            String ip = cameraSession.device.nvrInfo.getIp();
                            if (name.isEmpty() && model.isEmpty() && ip.isEmpty()) {
                                return;
                            }
                            cameraSession.connectNvr(cameraSession.nvrSession, cameraSession.nvrConfig);
                            return;
                        }
                        if (cameraSession.device != null) {
                            // The stream thread is stored in the session before start(), so that
                            // disconnect() can find it and close its audio stream.
                            Device target = cameraSession.device;
                            (cameraSession.streamThread = cameraSession.new StreamThread(target, target.host, target.port,
                                    target.videoPort, target.audioPort)).start();
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            }
        };
        thread.start();
    }

    /**
     * The callback is cleared before the lock is taken, so a connect worker still waiting on the
     * lock exits at its null check. The NVR route calls disconnectNvr; the camera route closes the
     * audio stream and drops the stream thread. In camera mode video and audio are stopped
     * afterwards, outside the lock.
     */
    public void disconnect() {
        CameraSession cameraSession = session;
        cameraSession.callback = null;
        synchronized (cameraSession) {
            if (cameraSession.nvrSession != null && cameraSession.device.nvrInfo != null) {
                cameraSession.disconnectNvr(cameraSession.nvrSession);
            } else if (cameraSession.streamThread != null) {
                CameraSession.StreamThread streamThread = cameraSession.streamThread;
                try {
                    if (streamThread.audioStream != null) {
                        streamThread.audioStream.close();
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
                cameraSession.streamThread = null;
            }
        }
        if (deviceType == PlayerDeviceType.CAMERA) {
            if (cameraPlayer.mediaView != null)
                cameraPlayer.mediaView.stopVideo();
            audioPlayer.stop();
        }
    }

    /**
     * In NVR mode it reports "H264" whenever a decoder object exists and "UNKNOWN" otherwise.
     * nvrPlayer.player is null until the NVR session has created it.
     */
    public String getVideoCodecName() {
        if (deviceType == PlayerDeviceType.NVR) {
            streamPlayer player = nvrPlayer.player;
            if (player != null && player.videoDecoder != null) {
                return "H264";
            }
            return "UNKNOWN";
        } else {
            return cameraPlayer.getVideoCodecName();
        }
    }

    /**
     * In NVR mode it falls back to 1.0 when there is no player or texture view yet.
     */
    public float getScaleFactor() {
        if (deviceType == PlayerDeviceType.NVR) {
            streamPlayer player = nvrPlayer.player;
            if (player != null && player.textureView != null) {
                return player.textureView.getScaleFactor();
            }
            return 1.0f;
        } else {
            return cameraPlayer.getScaleFactor();
        }
    }

    /**
     * Keeps the controller and the session pointing at the same Device. In camera mode the audio
     * player's CameraDeviceInfo is rebuilt from it.
     */
    public void setDevice(Device device) {
        this.device = device;
        this.session.device = device;

        if (this.deviceType == PlayerDeviceType.CAMERA) {
            this.audioPlayer.deviceInfo = toCameraDevice(device);
        }
    }

    public boolean isPlaying() {
        if (deviceType == PlayerDeviceType.NVR) {
            streamPlayer player = nvrPlayer.player;
            return false;
        } else {
            // True only when the view, its video player and the decoder all exist and the decoder
            // reports that it is running. A missing link in that chain gives false.
            final MediaView mediaView = cameraPlayer.mediaView;
            boolean ret = false;
            if (mediaView != null && mediaView.videoPlayer != null) {
                StreamDecoder streamDecoder = mediaView.videoPlayer.decoder;
                if (streamDecoder != null) {
                    ret = streamDecoder.isRunning();
                }
            }
            return ret;
        }
    }

    /**
     * In NVR mode, under the player's lock, the pending queue for the active audio type is always
     * emptied. Pausing then releases and discards the PCM or G711 player, and resuming builds a
     * new one over the same queue from the current sample rate, channels and bits. Other audio
     * types only get the flag. In camera mode the flag is set on audioPlayer, which new output
     * threads copy on AUDIO_CONNECTED, and on any running playback thread.
     */
    public void setAudioPaused(boolean enable) {
        if (deviceType == PlayerDeviceType.NVR) {
            streamPlayer player = nvrPlayer.player;
            if (player != null) {
                synchronized (player) {
                    player.audioPaused = enable;
                    if (player.audioType == AUDIO_TYPE.AUDIO_TYPE_PCM.getValue() || player.audioType == AUDIO_TYPE.AUDIO_TYPE_AAC.getValue()) {
                        synchronized (player.pcmQueue) {
                            player.pcmQueue.clear();
                        }
                        if (enable) {
                            if (player.pcmPlayer != null) {
                                if (!player.pcmPlayer.stopped) {
                                    player.pcmPlayer.stopped = true;
                                }
                                player.pcmPlayer.release();
                                player.pcmPlayer = null;
                            }
                        } else {
                            if (player.pcmPlayer == null) {
                                player.pcmPlayer = new PcmPlayer(player.audioSampleRate, player.audioChannels, player.audioBits, player.pcmQueue, player);
                            }
                        }
                    } else if (player.audioType == AUDIO_TYPE.AUDIO_TYPE_G711.getValue()) {
                        synchronized (player.g711Queue) {
                            player.g711Queue.clear();
                        }
                        if (enable) {
                            if (player.g711Player != null) {
                                if (!player.g711Player.stopped) {
                                    player.g711Player.stopped = true;
                                }
                                player.g711Player.release();
                                player.g711Player = null;
                            }
                        } else {
                            if (player.g711Player == null) {
                                player.g711Player = new G711Player(player.audioSampleRate, player.audioChannels, player.audioBits, player.g711Queue, player);
                            }
                        }
                    }
                }
            }
        } else {
            audioPlayer.paused = enable;
            if (audioPlayer.playbackThread != null) {
                audioPlayer.playbackThread.paused = enable;
            }
        }
    }

    public boolean startRecording(String recPath) {
        boolean ret = true;
        if (deviceType == PlayerDeviceType.NVR) {
            streamPlayer player = nvrPlayer.player;
            // Recording needs known video dimensions. For example, a width of 0 makes this return
            // false without creating a recorder. An active recording is stopped before a new
            // FileRecorder replaces it.
            if (player.videoWidth > 0 && player.videoHeight > 0) {
                if (player.recording)
                    player.stopRecording();
                player.recorder = new FileRecorder(player.videoWidth, player.videoHeight, player.audioSampleRate, player.audioChannels, player.audioBits, recPath);
                player.recording = true;
            } else {
                ret = false;
            }
            // The NVR branch returns here, so the raw-audio capture below applies to camera mode
            // only.
            return ret;
        } else {
            // In camera mode ret stays true even when mediaView is null and no video recording was
            // set up.
            CameraPlayer player = cameraPlayer;
            // The lambda reads stopCallback only when it is invoked. The field must be non-null by
            // the time recording stops, or onStop() throws NullPointerException.
            CameraPlayer.RecordStopCallback stopNotifier = () -> stopCallback.onStop();
            MediaView mediaView = player.mediaView;
            if (mediaView != null) {
                // new File(null) throws NullPointerException, so a null recPath fails here, before
                // the null check below.
                File file = new File(recPath);
                // Clear files left from an earlier recording
                try {
                    if (recPath != null && !recPath.equals("")) {
                        mediaView.removeFile(recPath + "/audio.raw");
                        mediaView.removeFile(recPath + "/audio.wav");
                        mediaView.removeFile(recPath + "/audio.aac");
                        mediaView.removeFile(recPath + "/video.mp4");
                        mediaView.removeFolder(recPath);
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
                // Recreates the folder that removeFolder may just have deleted.
                if (!file.exists()) {
                    file.mkdirs();
                }
                try {
                    Thread.sleep(100L);
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
                player.mediaView.setRecClipName(DeviceUtils.toFileName(player.device.name));
                MediaView recordView = player.mediaView;
                recordView.recordPath = recPath;
                recordView.recording = true;
                Date date = new Date();
                String day = new SimpleDateFormat("yyyy-MM-dd").format(date);
                String time = new SimpleDateFormat("HH-mm-ss").format(date);
                // Clip names follow the form recClipName, then _yyyy-MM-dd, then _HH-mm-ss, all
                // built from one Date so that the day and the time agree.
                String clipName = recordView.recClipName + "_" + day + "_" + time;
                VideoPlayer videoPlayer = recordView.videoPlayer;
                videoPlayer.recordDir = recordView.recordPath;
                videoPlayer.recordName = clipName;
                videoPlayer.recordListener = new RecordEventListener(recordView);
                recordView.videoPlayer.setRecording(recordView.recording);
                player.mediaView.setOnRecListener(() -> CameraPlayer.dispatchRecordStop(stopNotifier));
            }
        }
        // Raw audio goes to recPath/audio.raw. Streams that are still open are reused rather than
        // reopened, so they keep writing to the file from the earlier start. If opening fails, the
        // streams are closed but ret and recording stay true, and audioCallback skips writes
        // because rawOutput is null.
        if (ret) {
            recording = true;
            if (audioPlayer != null)
                audioPlayer.setRecording(true);

            try {
                recordDir = recPath;
                recordFile = recPath + "/audio.raw";

                if (this.rawFileStream == null) {
                    this.rawFileStream = new FileOutputStream(recordFile);
                }
                if (this.rawOutput == null) {
                    this.rawOutput = new BufferedOutputStream(this.rawFileStream);
                }
            } catch (Exception e) {
                closeFileStreams();
            }
        }
        return ret;
    }

    /**
     * In camera mode finishRecording runs first, so audio capture stops and the raw file is
     * converted before video recording is switched off. The video player is told to stop only when
     * the view is not busy. Any exception is logged.
     */
    public void stopRecording(long recordTime) {
        try {
            if (deviceType == PlayerDeviceType.NVR) {
                nvrPlayer.player.stopRecording();
            } else {
                finishRecording(recordTime);
                MediaView mediaView = cameraPlayer.mediaView;
                if (mediaView != null) {
                    mediaView.recording = false;
                    if (!mediaView.isBusy()) {
                        VideoPlayer videoPlayer = mediaView.videoPlayer;
                        if (videoPlayer != null) {
                            videoPlayer.setRecording(false);
                        }
                    }
                }
            }
        } catch (Exception e) {
            Logger.error(e, e.getMessage());
        }
    }

    /**
     * Gates the raw-audio writes in audioCallback. It is set by startRecording and cleared by
     * finishRecording.
     */
    public boolean recording = false;
    /**
     * recordDir and recordFile are set by startRecording and read by finishRecording to locate
     * audio.raw and write audio.wav beside it.
     */
    public String recordDir = "";
    public String recordFile = "";
    /**
     * Opened lazily by startRecording and closed and set to null by closeFileStreams, so a null
     * value means no capture file is open.
     */
    public FileOutputStream rawFileStream = null;
    public BufferedOutputStream rawOutput = null;
    /**
     * Filled from the header event in audioCallback. finishRecording uses it for the converter's
     * format and for the bitrate it stores.
     */
    public AudioPlayer.Header audioHeader = new AudioPlayer.Header();
    public long recordTime = 0;

    /**
     * Set on the AudioPlayer in camera mode. The case that carries a ByteBuffer appends its bytes
     * to the raw file while recording. The header case stores the stream's format. The other cases
     * only log.
     */
    public AudioPlayer.AudioCallback audioCallback = new AudioPlayer.AudioCallback() {
        @Override
        public void onAudioEvent(int eventId, Object data) {
            switch (eventId) {
                case 201501:
                    Logger.debug("AUDIO_START_PLAY");
                    break;

                case 201503:
                    if (data instanceof ByteBuffer) {
                        ByteBuffer buffer = (ByteBuffer) data;
                        // array() requires a heap buffer. Bytes are taken from index 0 up to
                        // position(); for example, position 320 writes the first 320 bytes. A
                        // write error closes the streams, and the null check then skips every
                        // later write.
                        byte[] array = buffer.array();
                        int numBytes = buffer.position();

                        // Write to file if record is enabled and file stream is opened
                        if (recording && rawOutput != null) {
                            try {
                                rawOutput.write(array, 0, numBytes);
                            } catch (Exception e) {
                                closeFileStreams();
                            }
                        }
                    } else if (data instanceof ShortBuffer) {
                        final ShortBuffer buffer = (ShortBuffer) data;
                        final short[] shorts = buffer.array();
                        final int numShorts = buffer.position();
                    }
                    break;

                case 201504:
                    Logger.debug("AUDIO_GET_HEADER_INFO");
                    final AudioPlayer.Header header = (AudioPlayer.Header) data;
                    // A null header leaves the previous format values in place.
                    if (header != null) {
                        audioHeader.sampleRate = header.sampleRate;
                        audioHeader.channels = header.channels;
                        audioHeader.bitsPerSample = header.bitsPerSample;
                    }
                    break;

                case 201502:
                    Logger.debug("AUDIO_ERROR");
                    break;
            }
        }
    };

    /**
     * Clears recording before closing the streams, so the audio callback stops writing. It then
     * converts recordDir/audio.raw into audio.wav with RawToAacConverter, deleting any older
     * output first. The format comes from audioHeader, so if no header arrived, the Header
     * defaults are used.
     */
    public final void finishRecording(long recordTime) {
        recording = false;
        if (audioPlayer != null)
            audioPlayer.setRecording(false);

        this.recordTime = recordTime;
        closeFileStreams();

        String convertDir = recordDir;
        String convertFile = recordFile;
        String convertFileOut = convertDir + "/audio.wav";

        try {
            long sampleRate = audioHeader.sampleRate;
            int channels = audioHeader.channels;
            int bitsPerSample = audioHeader.bitsPerSample;
            File wavIn = new File(convertFile);
            if (wavIn.exists()) {
                File wavOut = new File(convertFileOut);
                if (wavOut.exists()) {
                    wavOut.delete();
                }
                RawToAacConverter rawToAacConverter = new RawToAacConverter((int) sampleRate, bitsPerSample, channels);
                rawToAacConverter.convert(wavIn, wavOut);

                long time = this.recordTime;
                // Bits per second of the raw stream. For example, 1 channel × 8000 Hz × 16 bits
                // gives 128000.
                long bitrate = channels * sampleRate * bitsPerSample;
                String debugText = "TIME=" + time + ", SR=" + sampleRate + ", BR=" + bitrate + ", CH=" + channels;
                Logger.debug(debugText);
                // Stores the length, sample rate, bitrate and channel count under the "REC"
                // section as strings.
                SettingsReader recSettings = new SettingsReader(context);
                recSettings.putValue("REC", "TIME", String.valueOf(time));
                recSettings.putValue("REC", "SR", String.valueOf(sampleRate));
                recSettings.putValue("REC", "BR", String.valueOf(bitrate));
                recSettings.putValue("REC", "CH", String.valueOf(channels));
            } else {
                Logger.debug("convertFile in " + convertFile + " not exist");
            }
        } catch (Exception ex) {
            Logger.debug("convertToWaveFile Exception");
            ex.getMessage();
        } finally {
            try {
                File tmpFile = new File(convertFile);
            } catch (Exception e) {
                Logger.error(e, e.getMessage());
            }
        }
    }

    /**
     * Flushes and closes the buffered stream first so that its pending bytes reach the file, then
     * the file stream. Both are set to null so the next startRecording opens fresh ones.
     */
    public final void closeFileStreams() {
        try {
            if (this.rawOutput != null) {
                this.rawOutput.flush();
                this.rawOutput.close();
                this.rawOutput = null;
            }
            if (this.rawFileStream != null) {
                this.rawFileStream.flush();
                this.rawFileStream.close();
                this.rawFileStream = null;
            }
        } catch (Exception e) {
            Logger.error(e, e.getMessage());
        }
    }

    /**
     * Always returns true. NVR mode hands the event to the NVR session. In camera mode the scale
     * detector sees every event before the drag and zoom state machine below. Any exception is
     * logged.
     */
    public boolean handleTouch(MotionEvent event) {
        boolean ret = true;
        if (deviceType == PlayerDeviceType.NVR) {
            nvrPlayer.onTouch(null, event);
            return ret;
        } else {
            ZoomTouchHandler handler = cameraPlayer.touchHandler;
            // touchMode: 0 = idle, 1 = dragging, 2 = pinch zooming
            try {
                handler.scaleDetector.onTouchEvent(event);
                switch (event.getActionMasked()) {
                    // A first finger starts drag mode from its position.
                    case MotionEvent.ACTION_DOWN:
                        handler.lastPoint.set(event.getX(), event.getY());
                        handler.touchMode = 1;
                        break;

                    case MotionEvent.ACTION_MOVE:
                        // While pinching, a scale at or below the minimum snaps back to minScale
                        // at (0,0), and the device's stored scale follows it.
                        if (handler.touchMode == 2) {
                            if (handler.mediaView.getMatrixScale() <= handler.minScale) {
                                handler.mediaView.zoomTo(handler.minScale, 0.0F, 0.0F);
                                handler.device.scale = handler.minScale;
                            }
                        } else if (handler.touchMode == 1) {
                            // Pans by the change since the last event. For example, last (100,200)
                            // and now (110,190) gives translate(10,-10).
                            float dx = event.getX() - handler.lastPoint.x;
                            float dy = event.getY() - handler.lastPoint.y;
                            handler.lastPoint.set(event.getX(), event.getY());
                            handler.mediaView.translate(dx, dy);
                        }
                        break;

                    // A second finger switches to zoom mode, so the drag branch stops panning.
                    case MotionEvent.ACTION_POINTER_DOWN:
                        handler.lastPoint.set(event.getX(), event.getY());
                        handler.touchMode = 2;
                        break;

                    case MotionEvent.ACTION_UP:
                    // Lifting any finger returns to idle, so panning resumes only after a new
                    // ACTION_DOWN.
                    case MotionEvent.ACTION_POINTER_UP:
                        handler.touchMode = 0;
                        break;
                }
            } catch (Exception e) {
                Logger.error(e, e.getMessage());
            }
            return ret;
        }
    }

    /**
     * Returns null when nothing can be captured. In NVR mode a null videoType returns at once. In
     * camera mode it returns null when neither texture view is visible.
     */
    public Bitmap snapshot(String fileName) {
        Bitmap bitmap = null;
        if (deviceType == PlayerDeviceType.NVR) {
            // Capture image for NVR
            if (nvrPlayer.videoType == null) return bitmap;

            // For JPEG NVR streams it needs a current frame and a non-null fileName. The saved
            // file is the capture scaled to the NVR's width and height and written as PNG, while
            // the returned bitmap is the unscaled capture.
            if (NVRStreamDefine.NVR_VIDEO_TYPE.JPEG.equals(nvrPlayer.videoType)) {
                if (nvrPlayer.currentFrame != null) {
                    TextureView textureView = nvrPlayer.player.textureView;
                    int width = nvrPlayer.videoWidth;
                    int height = nvrPlayer.videoHeight;
                    if (textureView != null && fileName != null) {
                        bitmap = textureView.getBitmap();
                        Bitmap resizedBitmap = Bitmap.createScaledBitmap(bitmap, width, height, false);
                        File file = new File(fileName);
                        try {
                            FileOutputStream out = new FileOutputStream(file);
                            resizedBitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
                            out.flush();
                            out.close();
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }
                }
            } else if (nvrPlayer.player.videoDecoder != null && !nvrPlayer.player.videoDecoder.stopped) {
                TextureView textureView = nvrPlayer.player.textureView;
                if (textureView != null) {
                    Bitmap captured = textureView.getBitmap();
                    if (captured.getWidth() == 0 || captured.getHeight() == 0) {
                        return bitmap;
                    }

                    // Scales the captured view size up to the stream size. For example, a 960×540
                    // capture of a 1920×1080 stream gives factors 2 and 2 and a 1920×1080 bitmap.
                    float scaleX = (float) nvrPlayer.player.videoWidth / captured.getWidth();
                    float scaleY = (float) nvrPlayer.player.videoHeight / captured.getHeight();
                    Matrix matrix = new Matrix();
                    matrix.postScale(scaleX, scaleY);
                    bitmap = Bitmap.createBitmap(captured, 0, 0, captured.getWidth(), captured.getHeight(), matrix, true);

                    // The file is written only for a non-empty name, as JPEG at quality 100. The
                    // scaled bitmap is returned either way.
                    if (fileName != null && fileName.length() > 0) {
                        ByteArrayOutputStream ostream = new ByteArrayOutputStream();
                        bitmap.compress(Bitmap.CompressFormat.JPEG, 100, ostream);
                        byte[] byteArray = ostream.toByteArray();
                        // save byteArray to file
                        try {
                            FileOutputStream fos = new FileOutputStream(fileName);
                            fos.write(byteArray);
                            fos.close();
                        } catch (FileNotFoundException e) {
                            e.printStackTrace();
                        } catch (IOException e) {
                            e.printStackTrace();
                        }
                    }
                }
            }
        } else {
            MediaView mediaView = cameraPlayer.mediaView;
            CustomTextureView textureView;
            // The main texture view takes precedence when both are visible.
            if (mediaView.mainTextureView.getVisibility() == View.VISIBLE) {
                textureView = mediaView.mainTextureView;
            } else if (mediaView.subTextureView.getVisibility() == View.VISIBLE) {
                textureView = mediaView.subTextureView;
            } else {
                return bitmap;
            }
            bitmap = mediaView.snapshot(textureView, fileName, MediaData.PictureType.JPEG);
        }
        return bitmap;
    }

    /**
     * Called by CameraPlayer through the Listener interface. Every player event reaches onEvent,
     * the same route used for non-NVR session statuses.
     */
    public void onPlayerEvent(CameraPlayer player, Device device, AppEnum event) {
        if (eventListener != null) eventListener.onEvent(device, event);
    }

    /**
     * Invoked when a camera recording reports that it has stopped, through the notifier built in
     * startRecording.
     */
    public interface StopCallback {
        void onStop();
    }

    /**
     * Must be assigned before a camera recording stops, because the stop notifier calls it without
     * a null check.
     */
    public StopCallback stopCallback = null;
}
