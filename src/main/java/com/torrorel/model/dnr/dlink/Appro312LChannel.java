/*
 * Implements a channel for an Appro312L device whose video, audio, control and playback sources
 * are not built by the prepare methods but stored through setters. Decoded video frames arrive as
 * bitmaps and go to onReceiveSegment, while audio packets are sent to an AudioPlayer by codec
 * type. The feature query, PTZ and auto-recording methods cast the stored sources to controller
 * and playback classes. That means setControlSource and setPlaybackSource must be called before
 * those methods. The first time the channel becomes active, it activates its device.
 */
package com.torrorel.model.dnr.dlink;

import android.graphics.Bitmap;

import com.jalsalor.media.AACDecoder;
import com.jalsalor.media.G711Decoder;
import com.jalsalor.media.VideoDecoder;
import com.torrorel.model.AudioPlayer;
import com.torrorel.model.Channel;
import com.torrorel.model.Device;
import com.torrorel.model.StreamSource;
import com.torrorel.model.sources.dnr.dlink.Appro312L_Controller;
import com.torrorel.model.sources.dnr.dlink.Appro312L_PlaybackClient;
import com.torrorel.model.sources.dnr.dlink.ApproClientDefines;

import java.util.Arrays;

public class Appro312LChannel extends Channel {
	
	/**
	 * Created once in the constructor and reused for every video frame this channel decodes.
	 */
	VideoDecoder _decoder = null;
	
	public Appro312LChannel(){
		super();
		_decoder = new VideoDecoder();
	}
	
	@Override
	protected void onStatusChanged(){
		if(isActive() == true){
			Device.PlayMode pmode = ((Appro312LDevice)_Device).getPlayMode();
			// A play mode of Unknown marks a device that has never been activated, so later
			// activations skip this call.
			if(pmode == Device.PlayMode.Unknown){
				//first time.
				((Appro312LDevice)_Device).active();
			}
		}
	}
	
	@Override
	protected StreamSource prepareVideoSource() {
		return null;//not implemented
	}
	
	@Override
	protected StreamSource prepareAudioSource() {
		return null;//not implemented
	}
	
	@Override
	protected StreamSource prepareControlSource() {
		return null;//not implemented
	}
	
	@Override
	protected StreamSource preparePlaybackSource() {
		return null;//not implemented
	}
	
	/**
	 * These setters are the only place in this class where the stream fields get values, since
	 * every prepare method returns null.
	 */
	public void setVideoSource(StreamSource source){
		_VideoStream = source;
	}
	
	public void setAudioSource(StreamSource source){
		_AudioStream = source;
	}
	
	public void setControlSource(StreamSource source){
		_ControlStream = source;
	}
	
	public void setPlaybackSource(StreamSource source){
		_PlaybackStream = source;
	}
	
	@Override
	public void onReceiveVideoData(byte[] data, int channel, int mediaType){
		//not implemented.
	}
	
	public void onReceiveVideoData(byte[] data, VideoDecoder.VideoType type){
		//use native.
		VideoDecoder.VideoType vtype = VideoDecoder.VideoType.VideoTypeH264;
		// Any type other than MJPEG or MPEG4, including null, is decoded as H264.
		if(type == VideoDecoder.VideoType.VideoTypeMJPEG){
			vtype = VideoDecoder.VideoType.VideoTypeMJPEG;
		}else if(type == VideoDecoder.VideoType.VideoTypeMPEG4){
			vtype = VideoDecoder.VideoType.VideoTypeMPEG4;
		}
		Bitmap bmp = _decoder.decodeVideo(data, vtype);
		// Frames the decoder cannot turn into a bitmap are dropped.
		if(bmp != null){
			onReceiveSegment(bmp);
		}
	}

	public void onReceiveAudioData(byte[] data, VideoDecoder.AudioType type, int samplingRate, int samplingBits, int channel) {
        if(_playAudio) {
        	// The scratch buffers grow to four times the packet length and never shrink, so they
        	// are reused across calls. For example, a 320-byte packet needs 1280 elements.
        	if(_audioTempBuff==null || _audioTempBuff.length < data.length * 4){
              _audioTempBuff = new short[data.length * 4];
        	}
          if(_audioTempByteBuff==null || _audioTempByteBuff.length < data.length * 4){
              _audioTempByteBuff = new byte[data.length * 4];
      	  }
        	
            if(_audioPlayer == null) {
                // The player's size is fixed by the first packet that creates it.
                _audioPlayer = new AudioPlayer(data.length * 4);
            }

          if(_audioSizeQueue == null) {
            _audioSizeQueue = new short[16];
          }
          switch (type.getType()) {
          case 4:
        	  // AAC: split into frames and decode each one
        	  int count = AACDecoder.peek(data, data.length, _audioSizeQueue);
              int total = 0;
              for(int i = 0; i < count && i < _audioSizeQueue.length; i++) {
                // Splitting stops at the first size that is not positive or would run past the
                // packet. For data of 500 bytes with sizes 200, 200 and 200, the third frame stops
                // because 400 + 200 > 500.
                if(_audioSizeQueue[i] <= 0 || total + _audioSizeQueue[i] > data.length) {
                  break;
                }
                int decoded = AACDecoder.decode(Arrays.copyOfRange(data, total, total+_audioSizeQueue[i]), _audioSizeQueue[i], _audioTempBuff);
                // Only a result of 0 sends samples to the player. Other results skip the frame,
                // but the offset still advances past it.
                if(decoded==0){
                    _audioPlayer.write(_audioTempBuff, AACDecoder.getDecodedSize(), AACDecoder.getSampleRate(), AACDecoder.getSamples(), AACDecoder.getChannels());
                }
                total += _audioSizeQueue[i];
              }
        	    break;
          case 7:
        	  // G.711 A-law
        	  G711Decoder.Decode711a(_audioTempBuff, data, data.length);
        	  // A-law output is always written as 16-bit samples, one per input byte, whatever
        	  // samplingBits says.
        	  _audioPlayer.write(_audioTempBuff, data.length, samplingRate, 16, channel);
        	    break;
          case 6:
        	  // G.711 u-law
       	      int nG711uLen = G711Decoder.Decode711u2( _audioTempByteBuff, data, data.length);
        	  // The u-law decoder returns its output length, and that length is what gets written.
        	  _audioPlayer.write(_audioTempByteBuff, nG711uLen, samplingRate, 16, channel);
       	    break;
          case 2:
        	  // raw samples, played as received
        	  _audioPlayer.write(data, data.length, samplingRate, samplingBits, channel);
       	    break;
          default:
        	    break;
          }
        } 
	}

	@Override
	public void onReceiveData(byte[] data, byte[] header, boolean audio) {
		//not implemented.
	}
	
	@Override
	public void mediaPlayRequestStatus(int id, String start, String end, ApproClientDefines.ApproMediaPlayStatus status){
		//not implemented.
	}

	@Override
	public boolean capableOf(String feature) {
		// The channel ID string is parsed and reduced by one to give the controller's zero-based
		// index, so "1" becomes 0. A non-numeric ID throws NumberFormatException.
		if(feature.equals("pt"))
			return ((Appro312L_Controller)this._ControlStream).isSupportPT(Integer.valueOf(getChannelID()).intValue()-1);
		if(feature.equals("zoom"))
			return ((Appro312L_Controller)this._ControlStream).isSupportZoom(Integer.valueOf(getChannelID()).intValue()-1);
		
		return false;
	}
	
	@Override
	public void relativePTZ(final double _pan, final double _titlt, final double _zoom){
		// Each call starts its own thread so the caller does not wait on the controller. Only the
		// sign of each axis matters. For example, pan 0.5 with tilt -2 sends two commands, codes 3
		// and 5, at the same speed.
		new Thread(new Runnable() {
			public void run() {
				int _ch = Integer.valueOf(getChannelID()).intValue()-1;
				// The move speed is read from the controller on every call.
				int _speed = ((Appro312L_Controller)_ControlStream).ptz_getMoveSpeed(_ch);
				if(_pan != 0){
					if(_pan > 0){
						((Appro312L_Controller)_ControlStream).ptz_pan_zoom(_speed, _ch, 3);
					}else{
						((Appro312L_Controller)_ControlStream).ptz_pan_zoom(_speed, _ch, 7);
					}
				}
				if(_titlt != 0){
					if(_titlt > 0){
						((Appro312L_Controller)_ControlStream).ptz_pan_zoom(_speed, _ch, 1);
					}else{
						((Appro312L_Controller)_ControlStream).ptz_pan_zoom(_speed, _ch, 5);
					}
				}
				if(_zoom != 0){
					if(_zoom > 0){
						((Appro312L_Controller)_ControlStream).ptz_pan_zoom(_speed, _ch, 9);
					}else{
						((Appro312L_Controller)_ControlStream).ptz_pan_zoom(_speed, _ch, 10);
					}
				}
			}
		}).start();
	}
	
	/**
	 * Needs setPlaybackSource to have stored an Appro312L_PlaybackClient.
	 */
	@Override
	protected void setRecordingAuto(){
		((Appro312L_PlaybackClient)_PlaybackStream).doSetRecordingModeAuto();
	}

}
