/*
 * Wraps one camera channel's stream so that frames from a network video recorder reach an outer
 * callback on dedicated threads. Stream commands (start, resume, stop) are queued on a
 * single-thread executor. There they lazily create an init or switch executor, passing this object
 * in as the callback, and enqueue an HTTP call built from that executor's host, port, id and
 * device id. Incoming audio and video frames first have their channel-0 timestamps recorded, then
 * are reposted to an audio or video HandlerThread before reaching theCallback. State changes are
 * forwarded straight away on the calling thread.
 */
package com.drarano.nvrstreamer;

import android.os.Handler;
import android.os.HandlerThread;
import android.util.Pair;

import app.nvr.executor.InitStreamCallback;
import app.nvr.executor.InitStreamExecutor;
import app.nvr.executor.SwitchStreamCallback;
import app.nvr.executor.SwitchStreamExecutor;
import app.common.logging.Logger;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import okhttp3.Request;

public class NVRStreamerJava implements NVRStreamerCallback {
    public String uri, userName, password, randID;
    public int port, channel;
    public InitStreamExecutor initExecutor = null;
    public SwitchStreamExecutor switchExecutor = null;
    public NVRStreamerCallback theCallback;
    /**
     * Last seen (seconds, microseconds) timestamps for channel 0. They start at (0, 0) and are
     * replaced on every channel-0 frame.
     */
    public Pair<Long, Long> audioTime, videoTime;
    /**
     * Runs start, resume and stop tasks one at a time in submission order. A stop queued right
     * after a start only runs once the start task has finished its random delay and enqueued its
     * request.
     */
    public ExecutorService singleThreadPool;
    public Handler videoHandler, audioHandler;
    /**
     * Separate looper threads keep audio delivery from waiting behind video handling, and each
     * handler runs its posted runnables in post order on its own thread.
     */
    public HandlerThread videoThread, audioThread;


    /**
     * Captures the frame and the arguments passed to didReceiveAudio, not this object's fields, so
     * the outer callback sees the uri, port and channel reported with that frame.
     */
    private Runnable getAudioRunnable(String uri, int port, int channel, NVRAudioFrame audioFrame) {
        return new Runnable() {
            @Override
            public void run() {
                theCallback.didReceiveAudio(uri, port, channel, audioFrame);
            }
        };
    }

    private Runnable getVideoRunnable(String uri, int port, int channel, NVRVideoFrame videoFrame) {
        return new Runnable() {
            @Override
            public void run() {
                theCallback.didReceiveVideo(uri, port, channel, videoFrame);
            }
        };
    }

    private void recordAudioTime(long second, long microSec, long channel) {
        if (channel == 0) {
            // Logs only when both parts of the stored time exceed the new ones. For example,
            // stored (10, 500) against new (9, 400) logs, but against new (9, 600) it does not.
            // The new time is stored either way.
            if (audioTime.first > second && audioTime.second > microSec)
                Logger.debug("[Audio] previous time(" + audioTime.first + ":" + audioTime.second + ") > current time(" + second + ":" + microSec + ")");
            audioTime = Pair.create(second, microSec);
        }
    }

    private void recordVideoTime(long second, long microSec, long channel) {
        if (channel == 0) {
            if (videoTime.first > second && videoTime.second > microSec)
                Logger.debug("[Video] previous time(" + videoTime.first + ":" + videoTime.second + ") > current time(" + second + ":" + microSec + ")");
            videoTime = Pair.create(second, microSec);
        }
    }

    public NVRStreamerJava(String uri, int port, int channel, String userName, String password, String randID, NVRStreamerCallback callback) {
        this.audioTime = Pair.create(0L, 0L);
        this.videoTime = Pair.create(0L, 0L);
        this.singleThreadPool = Executors.newSingleThreadExecutor();
        this.uri = uri;
        this.userName = userName;
        this.password = password;
        this.theCallback = callback;
        this.port = port;
        this.channel = channel;
        this.randID = randID;

        // Each thread must be started before getLooper is called on it, so the handlers below are
        // bound to running loopers.
        videoThread = new HandlerThread("VideoThread");
        audioThread = new HandlerThread("AudioThread");
        videoThread.start();
        audioThread.start();

        videoHandler = new Handler(videoThread.getLooper());
        audioHandler = new Handler(audioThread.getLooper());
    }

    @Override
    public void didReceiveAudio(String uri, int port, int channel, NVRAudioFrame audioFrame) {
        // Any exception from the timestamp record or the post is logged and swallowed, so whoever
        // is delivering frames is not interrupted.
        try {
            // Frames whose channel is not 0 skip the timestamp record but are still forwarded.
            recordAudioTime(audioFrame.getUlTimeSec(), audioFrame.getUlTimeUSec(), audioFrame.getNvrChannel());
            if (theCallback != null) {
                audioHandler.post(getAudioRunnable(uri, port, channel, audioFrame));
            } else
                Logger.debug("theCallback == null");
        } catch (Exception e) {
            Logger.error(e, e.getMessage());
        }
    }

    /**
     * Mirrors didReceiveAudio for video, using videoTime and the video handler.
     */
    @Override
    public void didReceiveVideo(String uri, int port, int channel, NVRVideoFrame videoFrame) {
        try {
            recordVideoTime(videoFrame.getUlTimeSec(), videoFrame.getUlTimeUSec(), videoFrame.getNvrChannel());
            if (theCallback != null) {
                videoHandler.post(getVideoRunnable(uri, port, channel, videoFrame));
            } else
                Logger.debug("theCallback == null");
        } catch (Exception e) {
            Logger.error(e, e.getMessage());
        }
    }

    /**
     * Unlike frames, state changes reach theCallback synchronously on the thread that reports
     * them. Nothing happens at all when theCallback is null.
     */
    @Override
    public void didReceiveStateChange(String uri, int port, int channel, NVRStreamDefine.NVRSTREAMER_STATE currentState) {
        try {
            Logger.debug("stateCallback: " + this.channel + " current state :" + currentState);
            if (theCallback != null) {
                // On STREAM_FAILED the init executor is flagged stopped but kept, so the next
                // startStream reuses it and clears the flag again.
                if (NVRStreamDefine.NVRSTREAMER_STATE.STREAM_FAILED.equals(currentState)) {
                    if (initExecutor != null) {
                        initExecutor.stopped = true;
                    }
                }
                theCallback.didReceiveStateChange(uri, port, channel, currentState);
            }
        } catch (Exception e) {
            Logger.error(e, "ch[" + this.channel + "] stateCallback Exception " + e.getMessage());
        }
    }

    public void startStream() {
        singleThreadPool.execute(startStreamTask());
    }

    private Runnable startStreamTask() {
        return new Runnable() {
            @Override
            public void run() {
                // random 0-10 sec delay
                try {
                    // Math.random() is in [0, 1), so the sleep lasts from 0 up to just under 10000
                    // ms; a draw of 0.25 waits 2500 ms. An interrupt ends the wait early, and the
                    // task carries on.
                    Thread.sleep((long) (Math.random() * 10000.0));
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }

                // The init executor is built once and reused across starts until stopStream clears
                // it.
                if (initExecutor == null) {
                    initExecutor = new InitStreamExecutor(NVRStreamerJava.this, uri, port, channel, userName, password, randID);
                }
                initExecutor.stopped = false;
                // The request is built from the executor's own host, port, id and avDevId fields,
                // and the response is handled asynchronously by an InitStreamCallback holding that
                // executor.
                InitStreamExecutor executor = initExecutor;
                Request request = executor.buildRequest("http://" + executor.host + ":" + executor.port
                        + "/live/mav/nvrstream?id=" + executor.id + "&avdevid=" + executor.avDevId);
                executor.client.newCall(request).enqueue(new InitStreamCallback(executor));
            }
        };
    }

    public void resumeStream() {
        singleThreadPool.execute(resumeStreamTask());
    }

    private Runnable resumeStreamTask() {
        return new Runnable() {
            @Override
            public void run() {
                // The switch executor is created on first resume and kept for later resumes;
                // stopStream does not clear it.
                if (switchExecutor == null) {
                    switchExecutor = new SwitchStreamExecutor(NVRStreamerJava.this, uri, port, channel, userName, password, randID);
                }
                SwitchStreamExecutor executor = switchExecutor;
                Request request = executor.buildRequest("http://" + executor.host + ":" + executor.port
                        + "/live/switchlivestream?id=" + executor.id + "&avdevid=" + executor.avDevId
                        + "&profiles=" + 1);
                executor.client.newCall(request).enqueue(new SwitchStreamCallback(executor));
            }
        };
    }

    public void stopStream() {
        singleThreadPool.execute(stopStreamTask());
    }

    private Runnable stopStreamTask() {
        return new Runnable() {
            @Override
            public void run() {
                // The stopped flag stays set on that instance, including the one the
                // InitStreamCallback holds, after the reference here is dropped. When no executor
                // exists yet, this task does nothing.
                if (initExecutor != null) {
                    initExecutor.stopped = true;
                    initExecutor = null;
                }
            }
        };
    }
}
