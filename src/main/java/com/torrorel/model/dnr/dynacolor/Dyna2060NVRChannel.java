/*
 * Wraps one NVR channel that relays playback commands to a shared
 * Dynacolor2060LiveVideoHttpStreamSource and turns incoming video bytes into bitmaps. The owning
 * device injects the video and playback sources first. setConnectionString then creates the
 * decoder and copies the address onto both sources, so it must come after the sources are set.
 * Decoded frames leave through onReceiveSegment. The prepare methods return null, so sources come
 * only from the setters.
 */
package com.torrorel.model.dnr.dynacolor;

import android.graphics.Bitmap;

import com.jalsalor.media.VideoDecoder;
import com.torrorel.model.Channel;
import com.torrorel.model.StreamSource;
import com.torrorel.model.sources.dnr.dlink.ApproClientDefines;
import com.torrorel.model.sources.dnr.dynacolor.Dynacolor2060LiveVideoHttpStreamSource;

public class Dyna2060NVRChannel extends Channel {
	/**
	 * Created anew on each setConnectionString call and used by onReceiveVideoData to turn frames
	 * into bitmaps.
	 */
	private VideoDecoder _codec;
	private String hostAddress;
	
    public void setConnectionString(String connectionString){
    	super.setConnectionString(connectionString);
		_codec = new VideoDecoder();
		hostAddress = connectionString;
		
		// This writes into the source objects themselves, and the device hands the same two
		// sources to every channel, so each channel's call overwrites the same field with the same
		// device address.
		_VideoStream.ConnectionString = connectionString;
		_PlaybackStream.ConnectionString = connectionString;
	};
    
	@Override
	protected StreamSource prepareVideoSource() {
		return null;
	}

	@Override
	protected StreamSource prepareControlSource() {
		return null;
	}

	@Override
	protected StreamSource preparePlaybackSource() {
		return null;
	}

	@Override
	protected StreamSource prepareAudioSource() {
		return null;
	}

    public void setVideoSource(StreamSource streamsource){
    	_VideoStream = streamsource;
    }

    public void setAudioSource(StreamSource streamsource){
    	_AudioStream = streamsource;
    }

    public void setControlSource(StreamSource streamsource){
    	_ControlStream = streamsource;
    }
		
    public void setPlaybackSource(StreamSource streamsource){
    	_PlaybackStream = streamsource;
    }

    
    public void startPlayback(int chID, String startTime, String endTime){
    	// _PlaybackStream must be null or a Dynacolor2060LiveVideoHttpStreamSource, since any
    	// other type makes this cast throw ClassCastException; with null the call does nothing,
    	// and the four methods below follow the same rule.
    	Dynacolor2060LiveVideoHttpStreamSource streamSource = (Dynacolor2060LiveVideoHttpStreamSource)_PlaybackStream;
    	if(streamSource != null){
    		streamSource.startPlayback(chID, startTime, endTime);
    	}
    }
    
    public void stopPlayback(int chID){
    	Dynacolor2060LiveVideoHttpStreamSource streamSource = (Dynacolor2060LiveVideoHttpStreamSource)_PlaybackStream;
    	if(streamSource != null){
    		streamSource.stopPlayback(chID);
    	}
    }

    public void pausePlayback(int chID){
    	Dynacolor2060LiveVideoHttpStreamSource streamSource = (Dynacolor2060LiveVideoHttpStreamSource)_PlaybackStream;
    	if(streamSource != null){
    		streamSource.pausePlayback(chID);
    	}
    }
    
    public void resumePlayback(int chID){
    	Dynacolor2060LiveVideoHttpStreamSource streamSource = (Dynacolor2060LiveVideoHttpStreamSource)_PlaybackStream;
    	if(streamSource != null){
    		streamSource.resumePlayback(chID);
    	}
    }
    
    /**
     * Returns whatever the source's ffPlayback returns, or null when no playback source is set;
     * rfPlayback below works the same way.
     */
    String ffPlayback(int chID){
    	Dynacolor2060LiveVideoHttpStreamSource streamSource = (Dynacolor2060LiveVideoHttpStreamSource)_PlaybackStream;
    	if(streamSource != null){
    		return streamSource.ffPlayback(chID);
    	}
    	return null;
    }
    
    String rfPlayback(int chID){
    	Dynacolor2060LiveVideoHttpStreamSource streamSource = (Dynacolor2060LiveVideoHttpStreamSource)_PlaybackStream;
    	if(streamSource != null){
    		return streamSource.rfPlayback(chID);
    	}
    	return null;
    }
    
	public void onReceiveVideoData(byte[] data, int channel, int streamType){
		// H264 is the default: streamType 2 picks MJPEG, 3 picks MPEG4, and any other value, such
		// as 0 or 1, keeps H264.
		VideoDecoder.VideoType videoType = VideoDecoder.VideoType.VideoTypeH264;

		if(streamType == 2){
			videoType = VideoDecoder.VideoType.VideoTypeMJPEG;
		}else if(streamType == 3){
			videoType = VideoDecoder.VideoType.VideoTypeMPEG4;
		}
		
		Bitmap bmp = this._codec.decodeVideo(data, videoType);
		
		// A null bitmap from the decoder is dropped, so no segment is sent for that frame.
		if(bmp != null){
			onReceiveSegment(bmp);
		}
		
	};
		
	@Override
	protected void setRecordingAuto() {
	    
		
	}
	
	public void onReceiveData(byte[] data, byte[] header, boolean audioMode) {
		
	}

	@Override
	public void mediaPlayRequestStatus(int channelNumber, String date, String time, ApproClientDefines.ApproMediaPlayStatus errorCode){
		
	}

}
