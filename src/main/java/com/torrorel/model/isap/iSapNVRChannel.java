/*
 * Builds the stream address for one recorder channel and gives it an HTTP multipart video source,
 * with no audio, control or playback source. The channel's other callbacks do nothing.
 */
package com.torrorel.model.isap;

import com.torrorel.model.Channel;
import com.torrorel.model.StreamSource;
import com.torrorel.model.sources.HttpMultipartStreamSource;
import com.torrorel.model.sources.dnr.dlink.ApproClientDefines;

public class iSapNVRChannel extends Channel{

	@Override
	public void setConnectionString(String connectionString) {
		super.setConnectionString(connectionString);
		String host = connectionString.replace("http://", "");
		_VideoStream.ConnectionString = "http://" + host +
				"/airvideo/media?audiooff=1&stream=2&streamtype=H264&channel=channel"+
				this.getChannelID();
	}
	@Override
	public void onReceiveData(byte[] data, byte[] header, boolean audioMode) {}
	@Override
	public void mediaPlayRequestStatus(int channelNumber, String start, String end, ApproClientDefines.ApproMediaPlayStatus errorCode) {}
	@Override
	public void onReceiveVideoData(byte[] data, int channel, int mediaType) {}
	@Override
	protected void setRecordingAuto() {}
	@Override
	protected StreamSource prepareVideoSource() { return  new HttpMultipartStreamSource();}
	@Override
	protected StreamSource prepareAudioSource() { return null; }
	@Override
	protected StreamSource prepareControlSource() { return null; }
	@Override
	protected StreamSource preparePlaybackSource() { return null; }
}
