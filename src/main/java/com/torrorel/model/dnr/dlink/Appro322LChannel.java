/*
 * Decodes media for one device channel and forwards PTZ and recording requests to the device.
 * Video frames become bitmaps passed on as segments, and audio frames are decoded by codec and
 * written to a player that is created on first use. Stream sources arrive through the setters at
 * the end. The control source must be an Appro322L_Controller for capability and PTZ calls, and
 * the playback source an Appro322L_PlaybackClient for recording mode, or the casts throw.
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
import com.torrorel.model.sources.dnr.dlink.Appro322L_Controller;
import com.torrorel.model.sources.dnr.dlink.Appro322L_PlaybackClient;
import com.torrorel.model.sources.dnr.dlink.ApproClientDefines;

import java.util.Arrays;

public class Appro322LChannel extends Channel {
	VideoDecoder _decoder = null;
	
	public Appro322LChannel() {
		_decoder = new VideoDecoder();
	}
	
	@Override
	protected void onStatusChanged(){
		if(this.isActive()){
			if(((Appro322LDevice)_Device).getPlayMode() == Device.PlayMode.Unknown)
				((Appro322LDevice)_Device).active();
		}
	}

	public void onReceiveVideoData(byte[] frameData, VideoDecoder.VideoType vdoType) {
		// Any type other than MJPEG or MPEG4, including null, is decoded as H.264.
		VideoDecoder.VideoType type = VideoDecoder.VideoType.VideoTypeH264;
		if(vdoType == VideoDecoder.VideoType.VideoTypeMJPEG)
			type = VideoDecoder.VideoType.VideoTypeMJPEG;
		else if(vdoType == VideoDecoder.VideoType.VideoTypeMPEG4)
			type = VideoDecoder.VideoType.VideoTypeMPEG4;
		
		Bitmap bmp = _decoder.decodeVideo(frameData, type);
		// Frames for which the decoder returns no bitmap are dropped without raising a segment.
		if(bmp != null) {
			onReceiveSegment(bmp);
		}
	}

	public void onReceiveAudioData(byte[] frameData, VideoDecoder.AudioType audioType, int samplingRate, int samplingBits, int channels) {
		// The scratch buffers below are kept between calls and only grow. A first 320-byte frame
		// allocates 8192 shorts and 1280 bytes.
		if(_playAudio) {
			int nDecodeLen = 0;
	        
			if(_audioTempBuff == null || _audioTempBuff.length < frameData.length)
				_audioTempBuff = new short[Math.max(8192, frameData.length)];
			
			if(_audioTempByteBuff == null || _audioTempByteBuff.length < frameData.length * 4)
				_audioTempByteBuff = new byte[frameData.length * 4];
	        
			// The player is sized from the first frame only (length times 4) and is not resized
			// for larger frames later.
			if(_audioPlayer == null) {
				_audioPlayer = new AudioPlayer(frameData.length * 4);
			}
			
			if(_audioSizeQueue == null)
				_audioSizeQueue = new short[16];
	        
	        // 2 = PCM, 4 = AAC, 6 = G.711 u-law, 7 = G.711 a-law
	        switch (audioType.getType()) {
	        case 7:
	            // G.711 turns each input byte into one 16-bit sample, so the sample count equals
	            // the input length.
	            G711Decoder.Decode711a(_audioTempBuff, frameData, frameData.length);
	            _audioPlayer.write(_audioTempBuff, frameData.length, samplingRate, 16, channels);
	            break;
	            
	        case 6:
	            nDecodeLen = G711Decoder.Decode711u2(_audioTempByteBuff, frameData, frameData.length);
	            _audioPlayer.write(_audioTempByteBuff, nDecodeLen, samplingRate, 16, channels);
	            break;
	        case 2:
	            _audioPlayer.write(frameData, frameData.length, samplingRate, samplingBits, channels);
	            break;
	            
	        case 4:
	            int nReadBufferLen = 0;
	            
	            nReadBufferLen = frameData.length;
	            
	            // peek fills _audioSizeQueue with the lengths of the AAC frames packed in this
	            // buffer. The count is clamped to the queue's 16 entries.
	            int sizeEntries = AACDecoder.peek(frameData, nReadBufferLen, _audioSizeQueue);
	            if (sizeEntries > _audioSizeQueue.length)
	                sizeEntries = _audioSizeQueue.length;
	            
	            int nXPosition = 0;
	            
	            // Frames are cut out one after another. With sizes 200 and 180 in a 380-byte
	            // buffer, they cover 0..200 and 200..380. A third size of 50 would overrun and
	            // stop the loop.
	            for (int i = 0 ; i <  sizeEntries ; i++) {
	                if (_audioSizeQueue[i] <= 0)
	                    break;
	                if (nXPosition + _audioSizeQueue[i] > nReadBufferLen)
	                    break;
	                
	                byte [] sour;
					sour = Arrays.copyOfRange(frameData, nXPosition, nXPosition+_audioSizeQueue[i]);
					int nRet = 0;
	                nRet = AACDecoder.decode(sour, _audioSizeQueue[i], _audioTempBuff);
	                
	                // The PCM is written in the sample rate, bit depth and channel count the
	                // decoder reports, not the values passed in. A failed decode writes nothing,
	                // but the position still advances.
	                if (nRet == 0) {
	                    int nAACPCMLen = AACDecoder.getDecodedSize();
	                    
	                    int sampleRate = AACDecoder.getSampleRate();
	                    int bitsPerSamples = AACDecoder.getSamples();
	                    int numChannel = AACDecoder.getChannels();
	                    
	                    _audioPlayer.write(_audioTempBuff, nAACPCMLen, sampleRate, bitsPerSamples, numChannel);
	                }
	                
	                nXPosition = nXPosition + _audioSizeQueue[i];
	            }
	            
	            break;
	            
	        }
		}
	}

	@Override
	public boolean capableOf(String keyword) {
		if(keyword.equals("pt")){
			// Channel IDs are 1-based numeric strings, while the controller takes a 0-based index,
			// so "1" becomes 0. Keywords other than "pt" and "zoom" report false.
			return ((Appro322L_Controller)_ControlStream).isSupportPT(Integer.valueOf(this.getChannelID()) - 1);
		} else if(keyword.equals("zoom")){
			return ((Appro322L_Controller)_ControlStream).isSupportZoom(Integer.valueOf(this.getChannelID()) - 1);
		}
		return false;
	}
	
	@Override
	public void relativePTZ(final double _pan, final double _titlt, final double _zoom) {
		// Runs on a new thread so the caller does not block on controller requests.
		new Thread(new Runnable() {
			@Override
			public void run() {
				int chID = Integer.valueOf(getChannelID()) - 1;
				// Every command uses the controller's current move speed. Each non-zero axis sends
				// its own command, so a diagonal move issues two in a row.
				int speed = ((Appro322L_Controller)_ControlStream).ptz_getMoveSpeed(chID);
				
				if(_pan != 0) {
					if(_pan > 0){
						((Appro322L_Controller)_ControlStream).ptz_pan_zoom(speed, chID, 3);
					} else { //Pan Left
						((Appro322L_Controller)_ControlStream).ptz_pan_zoom(speed, chID, 7);
					}
				}
				if(_titlt != 0) {
					if(_titlt > 0){
						((Appro322L_Controller)_ControlStream).ptz_pan_zoom(speed, chID, 1);
					} else { //down
						((Appro322L_Controller)_ControlStream).ptz_pan_zoom(speed, chID, 5);
					}
				}
				if(_zoom != 0) {
					if(_zoom > 0){
						((Appro322L_Controller)_ControlStream).ptz_pan_zoom(speed, chID, 9);
					} else { //Zoom out
						((Appro322L_Controller)_ControlStream).ptz_pan_zoom(speed, chID, 10);
					}
				}
			}
		}).start();
	}
	
	@Override
	protected void setRecordingAuto() {
    	((Appro322L_PlaybackClient)_PlaybackStream).doSetRecordingModeAuto();
	}

	@Override
	public void onReceiveVideoData(byte[] data, int channel, int mediaType) {
	}

	@Override
	public void onReceiveData(byte[] data, byte[] header, boolean isAudio) {
	}

	@Override
	protected StreamSource prepareVideoSource() {
		// These hooks supply no sources; the stream fields are filled through the setters below.
		return null;
	}

	@Override
	protected StreamSource prepareAudioSource() {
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
	public void mediaPlayRequestStatus(int channelNumber, String start, String end, ApproClientDefines.ApproMediaPlayStatus errorCode) {
	}

	public void setVideoSource(StreamSource videoSource) {
		_VideoStream = videoSource;
	}

	public void setAudioSource(StreamSource audioSource) {
		_AudioStream = audioSource;
	}

	public void setControlSource(StreamSource controlSource) {
		_ControlStream = controlSource;
	}

	public void setPlaybackSource(StreamSource playbackSource) {
		_PlaybackStream = playbackSource;
	}
}
