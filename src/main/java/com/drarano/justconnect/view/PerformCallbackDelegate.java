/*
 * Forwards every PerformCallback event to whichever callback is active, switching with the
 * lifecycle of an owner: a no-op callback until ON_CREATE, the supplied callback until ON_DESTROY,
 * then the no-op again. Events arriving before creation or after destruction are therefore dropped
 * instead of reaching a destroyed screen. The constructor registers the delegate with the owner's
 * lifecycle, so the switches need no further calls from users.
 */
package com.drarano.justconnect.view;

import androidx.lifecycle.Lifecycle;
import androidx.lifecycle.LifecycleObserver;
import androidx.lifecycle.LifecycleOwner;
import androidx.lifecycle.OnLifecycleEvent;

import com.drarano.framework.protocol.entity.ProfileInfo;
import com.drarano.justconnect.constant.NightMode;
import com.drarano.justconnect.constant.PresetPoint;
import com.drarano.justconnect.constant.Resolution;
import com.drarano.justconnect.constant.TwoWayStatus;

import core.app.main.live.PerformCallback;

public class PerformCallbackDelegate implements PerformCallback, LifecycleObserver {
    /**
     * No-op fallback used before creation and after destruction.
     */
    public PerformCallback defaultCallback;
    public PerformCallback targetCallback;

    /**
     * Callback every forwarding method calls; it only ever holds defaultCallback or
     * targetCallback.
     */
    public PerformCallback activeCallback;

    public PerformCallbackDelegate(LifecycleOwner lifecycleOwner, PerformCallback callback) {
        targetCallback = callback;
        // The no-op is active before observing starts, so events can be sent at once.
        activeCallback = defaultCallback = new NoOpCallback();
        // Registration brings the observer up to the owner's current state, so an owner that is
        // already created triggers onCreate right away.
        lifecycleOwner.getLifecycle().addObserver(this);
    }

    @OnLifecycleEvent(Lifecycle.Event.ON_CREATE)
    private void onCreate() {
        // From here events reach the wrapped callback.
        activeCallback = targetCallback;
    }

    @OnLifecycleEvent(Lifecycle.Event.ON_DESTROY)
    private void onDestroy() {
        // Drops later events, such as onStopped arriving after the owner is gone.
        activeCallback = defaultCallback;
    }

    @Override
    public void onReady() {
        // This and each method below pass their arguments on unchanged, with no null or thread
        // checks.
        activeCallback.onReady();
    }

    @Override
    public void onTimeUpdate(int ts) {
        activeCallback.onTimeUpdate(ts);
    }

    @Override
    public void onMuteChanged(boolean isMuted) {
        activeCallback.onMuteChanged(isMuted);
    }

    @Override
    public void onNightModeResult(boolean success, NightMode nightMode) {
        activeCallback.onNightModeResult(success, nightMode);
    }

    @Override
    public void onCommandReady(String cmd, boolean isReady) {
        activeCallback.onCommandReady(cmd, isReady);
    }

    @Override
    public void onStarted() {
        activeCallback.onStarted();
    }

    @Override
    public void onResolutionResult(boolean success, Resolution resolution, ProfileInfo profileInfo) {
        activeCallback.onResolutionResult(success, resolution, profileInfo);
    }

    @Override
    public void onStateChanged(int errorCode, int execTime, int state) {
        activeCallback.onStateChanged(errorCode, execTime, state);
    }

    @Override
    public void onStopped() {
        activeCallback.onStopped();
    }

    @Override
    public void onSpeakerMuteChanged(boolean isMuted) {
        activeCallback.onSpeakerMuteChanged(isMuted);
    }

    @Override
    public void onTwoWayStatusChanged(TwoWayStatus status) {
        activeCallback.onTwoWayStatusChanged(status);
    }

    @Override
    public void onPresetResult(boolean success, PresetPoint presetPoint) {
        activeCallback.onPresetResult(success, presetPoint);
    }

    @Override
    public void onSupportedResolutions(int resBit) {
        activeCallback.onSupportedResolutions(resBit);
    }

    /**
     * Every method is empty; it serves as the inactive target.
     */
    public static class NoOpCallback implements PerformCallback {
        @Override
        public void onReady() {
        }

        @Override
        public void onTimeUpdate(int ts) {
        }

        @Override
        public void onMuteChanged(boolean isMuted) {
        }

        @Override
        public void onNightModeResult(boolean success, NightMode nightMode) {
        }

        @Override
        public void onCommandReady(String cmd, boolean isReady) {
        }

        @Override
        public void onStarted() {
        }

        @Override
        public void onResolutionResult(boolean success, Resolution resolution, ProfileInfo profileInfo) {
        }

        @Override
        public void onStateChanged(int errorCode, int execTime, int state) {
        }

        @Override
        public void onStopped() {
        }

        @Override
        public void onSpeakerMuteChanged(boolean isMuted) {

        }

        @Override
        public void onTwoWayStatusChanged(TwoWayStatus status) {

        }

        @Override
        public void onPresetResult(boolean success, PresetPoint presetPoint) {

        }

        @Override
        public void onSupportedResolutions(int resBit) {

        }
    }
}
