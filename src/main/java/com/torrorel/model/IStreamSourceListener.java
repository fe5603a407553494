/*
 * Callbacks a StreamSource raises toward its owner; Channel gives bodies only to the segment,
 * error, retry and finish callbacks and leaves the rest to its subclasses.
 */
package com.torrorel.model;

import android.graphics.Bitmap;

import com.torrorel.model.sources.dnr.dlink.ApproClientDefines;

public interface IStreamSourceListener {
	public void onReceiveSegment(Bitmap frame);
	public void onReceiveData (byte[] dataOut, byte[] headerBytes, boolean isAudio);
	public void onReceiveVideoData (byte[] dataOut, int channel, int mediaType);
	public void onError();
	
	public void onRetry();
	
	public void onFinish();
	
	public void mediaPlayRequestStatus(int channelNO, String start, String end, ApproClientDefines.ApproMediaPlayStatus status) ;
}
