/*
 * Listener that NVRStreamer calls for each video frame, audio frame and state change, tagged with
 * its URI, port and channel.
 */
package com.drarano.nvrstreamer;

/**
 * 負責上傳影音資料及狀態通知的callback介面.
 */
public interface NVRStreamerCallback {
	void didReceiveVideo(String _deviceURI,int _port,int _channel, NVRVideoFrame _videoInfo);
	void didReceiveAudio(String _deviceURI,int _port,int _channel, NVRAudioFrame _audioInfo );
	void didReceiveStateChange(String _deviceURI,int _port, int _channel, NVRStreamDefine.NVRSTREAMER_STATE _streamState);
}
