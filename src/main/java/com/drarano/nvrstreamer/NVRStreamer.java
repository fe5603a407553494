/*
 * Wraps one native stream session for a device channel. The static block loads nvrstreamer-lib.
 * The constructor passes this object and the connection details to initStream and keeps the
 * returned handle, which the start, pause, resume, switch and stop calls forward. audioCallback,
 * videoCallback and stateCallback turn raw parameters into frames or a state enum and pass them to
 * theCallback with this streamer's URI, port and channel. After stopStream clears theCallback,
 * frames are dropped with a warning.
 */
package com.drarano.nvrstreamer;

import android.util.Pair;

import lib.util.log.Logger;

public class NVRStreamer {
	public NVRStreamerCallback theCallback = null;
	/**
	 * Handle from initStream; startStream does nothing while it is -1 or below.
	 */
	public int streamerIDofJni = -1;
	public String deviceURI = "";
	public String userName = "";
	public String password = "";
	public String randID = "";
	public int port = 80;
	public int channel = 0;
	public int currentProfieID = 0;

	public NVRStreamer(String _deviceURI, int _port, int _channel,
			String _userName, String _password, String _randID,
			NVRStreamerCallback _theCallback) {
		deviceURI = _deviceURI;
		userName = _userName;
		password = _password;
		theCallback = _theCallback;
		port = _port;
		channel = _channel;
		randID = _randID;

		streamerIDofJni = initStream(this, deviceURI, port, channel, userName,
				password, randID);
		Logger.debug("NVRStreamer:id= " + streamerIDofJni + " channel:" + channel);
	}

	private native int initStream(Object _theObj, String _deviceURI,
			int _port, int _channel, String _userName, String _password,
			String _randID);

	private native void pauseStream(int _streamerID);

	private native void resumeStream(int _streamerID);

	private native void startStream(int _streamerID, int profile);

	private native void stopStream(int _streamerID);

	private native void switchStream(int _streamerID, int profile);

	/**
	 * Last (seconds, microseconds) seen on NVR channel 0, starting at (0, 0) and replaced on every
	 * channel-0 frame.
	 */
	public Pair<Long, Long> audioTime = Pair.create(0l, 0l);
	public Pair<Long, Long> videoTime = Pair.create(0l, 0l);

	/**
	 * Logs when both parts of the stored time exceed the new ones, so stored 10:500 with new 9:400
	 * logs; the new time is stored either way.
	 */
	private void recordAudioTime(long timeSec, long timeUSec, long nvrChannel) {

		if (nvrChannel == 0) {
			if (audioTime.first > timeSec && audioTime.second > timeUSec) {
				Logger.info("[Audio] previous time(" + audioTime.first + ":"
						+ audioTime.second + ") > current time(" + timeSec + ":"
						+ timeUSec + ")");
			}
			audioTime = Pair.create(timeSec, timeUSec);
		}

	}

	private void recordVideoTime(long timeSec, long timeUSec, long nvrChannel) {
		if (nvrChannel == 0) {
			if (videoTime.first > timeSec && videoTime.second > timeUSec) {
				Logger.info("[Video] previous time(" + videoTime.first + ":"
						+ videoTime.second + ") > current time(" + timeSec
						+ ":" + timeUSec + ")");
			}
			videoTime = Pair.create(timeSec, timeUSec);
		}

	}

	/**
	 * Exceptions from building the frame or from the listener are caught and logged, so none
	 * escape this method.
	 */
	public void audioCallback(long timeSec, long timeUSec, int audioType,
			long nvrChannel, long frameSize, long audioChannel,
			long sampleRate, long sampleBits, byte[] frameData) {
		try {
			recordAudioTime(timeSec, timeUSec, nvrChannel);

			if (theCallback == null) {
				Logger.warn("theCallback == null");
				return;
			}
			NVRAudioFrame theFrame = new NVRAudioFrame(timeSec, timeUSec,
					audioType, nvrChannel, frameSize, audioChannel, sampleRate,
					sampleBits, frameData);
			theCallback.didReceiveAudio(deviceURI, port, channel, theFrame);
		}catch (Exception e){
			Logger.error(e,e.getMessage());
		}
	}

	public void pauseStream() {
		// pause stream
		pauseStream(streamerIDofJni);
	}

	public void resumeStream() {
		Logger.debug("===>stateCallback: " + channel + " resumeStream");
		// resume stream
		resumeStream(streamerIDofJni);
	}

	/**
	 * Blocks the calling thread for a random 0 to 10 seconds before starting; an interrupt is
	 * printed and the start still goes ahead.
	 */
	public void startStream(int profile) {
		if (streamerIDofJni > -1) {
			try {
				Thread.sleep((long) (Math.random() * 10000));
			} catch (InterruptedException e) {
				e.printStackTrace();
			}
			currentProfieID = profile;
			startStream(streamerIDofJni, profile);
		}
	}

	public void stateCallback(int state) {
		try {
			// Unknown codes give null, and the switch on null throws NullPointerException into the
			// catch below, so the listener hears nothing for them.
			NVRStreamDefine.NVRSTREAMER_STATE _state = NVRStreamDefine.NVRSTREAMER_STATE.fromInteger(state);
			Logger.info("stateCallback: " + channel + " current state :" + state);
			switch (_state) {
			// An INIT state immediately calls the native resumeStream with this handle.
			case STREAM_INIT:
				resumeStream(streamerIDofJni);
				break;
			default:
				break;
			}
			if (theCallback != null) {
				theCallback.didReceiveStateChange(deviceURI, port, channel,
						_state);
			}
		}catch (Exception e){
			Logger.error(e,"ch["+channel+"] stateCallback Exception "+e.getMessage());
		}
	}

	public void stopStream() {
		// stop stream
		stopStream(streamerIDofJni);
		// Cleared after the native stop so later frame callbacks return early.
		theCallback = null;
	}

	public void switchStream(int profile) {
		currentProfieID = profile;
		switchStream(streamerIDofJni, profile);
	}

	/**
	 * Follows the same flow as audioCallback, copying the video fields into an NVRVideoFrame.
	 */
	public void videoCallback(long timeSec, long timeUSec, int videoType,
			long nvrChannel, long frameSize, long codecType, long imgWidth,
			long imgHeight, String userdefCodec, String imgCompression,
			boolean isRealFrame, boolean isExistOSD, boolean isExistDDNS,
			boolean isDrawExted, boolean isDynXY, byte[] frameData) {
		try {
			recordVideoTime(timeSec, timeUSec, codecType);
			if (theCallback == null) {
				Logger.warn("theCallback == null");
				return;
			}
			NVRVideoFrame theFrame = new NVRVideoFrame(timeSec, timeUSec,
					videoType, nvrChannel, frameSize, codecType, imgWidth,
					imgHeight, userdefCodec, imgCompression, isRealFrame,
					isExistOSD, isExistDDNS, isDrawExted, isDynXY, frameData);
			theCallback.didReceiveVideo(deviceURI, port, channel, theFrame);
		}catch (Exception e){
			Logger.error(e,e.getMessage());
		}
	}

	static {
		System.loadLibrary("nvrstreamer-lib");
	}
    final public static char[] HEX_ARRAY = "0123456789ABCDEF".toCharArray();
}
