/*
 * Models an eight-channel NVR that owns one live-video source and one playback source and shares
 * both with every channel it creates. sync rebuilds the channel list on a background thread. The
 * sources call back into this device as their listener, and it routes each video frame to a
 * channel by list index. Both of these paths lock on the channel list itself.
 */
package com.torrorel.model.dnr.dynacolor;

import android.graphics.Bitmap;

import com.jalsalor.utils.BitArrayBufferEx;
import com.torrorel.model.Channel;
import com.torrorel.model.Device;
import com.torrorel.model.IStreamSourceListener;
import com.torrorel.model.StreamSource;
import com.torrorel.model.sources.dnr.dlink.ApproClientDefines;
import com.torrorel.model.sources.dnr.dynacolor.Dynacolor2060LiveVideoHttpStreamSource;

import java.util.ArrayList;
import java.util.List;

public class Dyna2060NVRDevice extends Device implements IStreamSourceListener {
	private ArrayList<Channel> _Channels = new ArrayList<Channel>();
	
	private static final int MAX_CHANNEL = 8;
	private StreamSource _VideoStream = null; 
	private StreamSource _PlaybackStream = null;

	/**
	 * Each source gets this device both as its _device field and as its listener, so callbacks
	 * from either source land in the methods below.
	 */
	public Dyna2060NVRDevice(){
		_VideoStream = new Dynacolor2060LiveVideoHttpStreamSource();
		((Dynacolor2060LiveVideoHttpStreamSource)_VideoStream)._device = this;
		_VideoStream.setListenr(this);
		
		_PlaybackStream = new Dynacolor2060LiveVideoHttpStreamSource();
		((Dynacolor2060LiveVideoHttpStreamSource)_PlaybackStream)._device = this;
		_PlaybackStream.setListenr(this);

	}
	
	@Override
	public List<Channel> getChannels() {
		return _Channels;
	}

	@Override
	public void sync() {
		// Runs off the caller's thread; listeners learn of the rebuilt list only through
		// notifyChannelListUpdated at the end.
		new Thread(new Runnable(){
			@Override
			public void run() {
				synchronized(_Channels){
					_Channels.clear();
					
					// IDs run from 1 to 8, so channels get IDs "1" to "8" and names "CH1" to
					// "CH8", stored at list indexes 0 to 7.
					for(int chID  = 1; chID <= MAX_CHANNEL; chID++){
						Dyna2060NVRChannel ch = new Dyna2060NVRChannel();
						
						ch.setChannelID(""+chID);
						ch.setName("CH"+(chID));	
						ch.setDevice(Dyna2060NVRDevice.this);
						
						// The sources are set before setConnectionString, because that call writes
						// the connection string onto them.
						ch.setVideoSource(_VideoStream);
						ch.setPlaybackSource(_PlaybackStream);
						
						ch.setConnectionString(getConnectionString());
						ch.active();
						_Channels.add(ch);
					}
				}
				// Called outside the lock, after all eight channels have been added.
				Dyna2060NVRDevice.this.notifyChannelListUpdated();
			}
		}).start();
	}

	@Override
	public void onReceiveSegment(Bitmap segment) {

	}

	@Override
	public void onError() {
	}

	@Override
	public void onRetry() {
		((Dynacolor2060LiveVideoHttpStreamSource)_VideoStream).connectionDidDisconnect();
	}

	@Override
	public void onFinish() {
	}

	@Override
	public void onReceiveVideoData(byte[] data, int channel, int MediaType) {
		synchronized(_Channels){
			// channel is a zero-based index, so 0 reaches the channel with ID "1". A value of 8,
			// or any value before sync fills the list, is ignored.
			if(_Channels.size() > channel){
				Channel ch = _Channels.get(channel);
				if(ch != null){
					ch.onReceiveVideoData(data, channel, MediaType);
				}
			}
		}
	}

	public void onReceiveData(byte[] data, byte[] header, boolean audioMode) {
		
	}

	@Override
	public void mediaPlayRequestStatus(int channelNumber, String date, String time, ApproClientDefines.ApproMediaPlayStatus errorCode) {
		
	}

	@Override
	public void setRecordingAuto(int chNumber) {
		
	}

	@Override
	public BitArrayBufferEx getRecordedDays(int channelNO, int year, int month) { 
		return null;
	}

	@Override
	public BitArrayBufferEx getRecordedMins(int channelNO, int year, int month, int day) {
		return null;
	}

	@Override
	public void active() {
	}

	public void reset() {
		
	}

	public void destory() {
		
	}

	public void active(Device.PlayMode mode, int chID, String date, String time){
		
	}
		
	@Override
	public void stepPrev(int chID) {

	}

	@Override
	public void stepNext(int chID) {
	}

	@Override
	public void speed(ApproClientDefines.PlaySpeedRate speedRate, int chID) {

	}

	@Override
	public void pause(boolean pause_or_resume, int chID) {
		
	}

	@Override
	public void stop(int chID) {

	}


}
