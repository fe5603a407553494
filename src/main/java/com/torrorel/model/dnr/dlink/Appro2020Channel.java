/*
 * Receives audio and video frames from outside code, decodes them, and passes the results on.
 * Video frames become bitmaps that go to onReceiveSegment, and audio frames are decoded by codec
 * type and written to a shared AudioPlayer. The prepare methods build no stream sources; the
 * setters inject them instead, and later casts expect an Appro2020_Controller as the control
 * source and an Appro2020_PlaybackClient as the playback source. Each relativePTZ call sends
 * direction commands on its own new thread.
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
import com.torrorel.model.sources.dnr.dlink.Appro2020_Controller;
import com.torrorel.model.sources.dnr.dlink.Appro2020_PlaybackClient;
import com.torrorel.model.sources.dnr.dlink.ApproClientDefines;

import java.util.Arrays;

public class Appro2020Channel extends Channel {

	/**
	 * Created once in the constructor and reused for every video frame, so decoder state carries
	 * over from one frame to the next.
	 */
	VideoDecoder _decoder=null;
	
	public Appro2020Channel() {
		_decoder = new VideoDecoder();
	}
	
    @Override
    protected void onStatusChanged() {
        // The device is activated only when this channel is active and the device still reports an
        // Unknown play mode; the cast requires _Device to be an Appro2020Device.
        if(isActive() == true) {
            Device.PlayMode playMode = ((Appro2020Device) _Device).getPlayMode();
            if(playMode == Device.PlayMode.Unknown) {
                ((Appro2020Device) _Device).active();
            }
        }
    }

    /**
     * These return null, so the streams exist only after the matching setter below has run.
     */
    @Override
    protected StreamSource prepareVideoSource() {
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

    public void setVideoSource(StreamSource streamsource) {
        _VideoStream = streamsource;
    } // end of setVideoSource

    public void setAudioSource(StreamSource streamsource) {
        _AudioStream = streamsource;
    } // end of setAudioSource

    public void setControlSource(StreamSource streamsource) {
        _ControlStream = streamsource;
    } // end of setControlSource

    public void setPlaybackSource(StreamSource streamsource) {
        _PlaybackStream = streamsource;
    } // end of setPlaybackSource

    public void onReceiveAudioData(byte[] frameData, VideoDecoder.AudioType audioType,
    							   int samplingRate, int samplingBits, int channels) {
        // Scratch buffers hold four times the frame length and are regrown only when a bigger
        // frame arrives; a 320-byte frame gives 1280 elements. The player is sized from the first
        // frame it sees.
        if(_playAudio) {
            if(_audioTempBuff==null || _audioTempBuff.length < frameData.length * 4)
                _audioTempBuff = new short[frameData.length * 4];
            if(_audioTempByteBuff==null || _audioTempByteBuff.length < frameData.length * 4)
            	_audioTempByteBuff = new byte[frameData.length * 4];
            if(_audioPlayer==null)
                _audioPlayer = new AudioPlayer(frameData.length * 4);
            if(_audioSizeQueue==null)
                _audioSizeQueue = new short[16];
            switch(audioType.getType()) {
                case 1:
                    // not supported
                    break;
                case 2:
                    // written to the player as received
                    _audioPlayer.write(frameData, frameData.length, samplingRate, samplingBits, channels);
                    break;
                case 4:
                    // AAC: the buffer may hold several frames, decode each one
                    int nCurr = 0;
                    // peek fills _audioSizeQueue with frame sizes, clamped to its 16 slots. The
                    // loop stops at the first size that is zero, negative or larger than the bytes
                    // left. For example, sizes 200 and 300 in a 450-byte buffer decode bytes 0 to
                    // 199, then 300 exceeds the remaining 250 and the loop stops.
                    int len = AACDecoder.peek(frameData, frameData.length, _audioSizeQueue);
                    len = Math.min(len, _audioSizeQueue.length);
                    for(int i=0; i<len; i++){
                        if(_audioSizeQueue[i] > 0 && _audioSizeQueue[i] <= frameData.length - nCurr) {
                            byte[] dest = Arrays.copyOfRange(frameData, nCurr, nCurr +  _audioSizeQueue[i]);
                            // A result of 0 counts as success; on any other result the frame is
                            // not played, but the offset still moves past it.
                            if(AACDecoder.decode(dest, _audioSizeQueue[i], _audioTempBuff) == 0) {
                                _audioPlayer.write(_audioTempBuff, AACDecoder.getDecodedSize(), AACDecoder.getSampleRate(), AACDecoder.getSamples(), AACDecoder.getChannels());
                            }
                            nCurr += _audioSizeQueue[i];
                        }
                        else
                            break;
                    }
                    break;
                case 6: {
                    // G.711 u-law
                    int nG711uLen = G711Decoder.Decode711u2(_audioTempByteBuff, frameData, frameData.length);
                    _audioPlayer.write(_audioTempByteBuff, nG711uLen, samplingRate, 16, channels);
                    break;
                }
                case 7:
                    // G.711 a-law
                    G711Decoder.Decode711a(_audioTempBuff, frameData, frameData.length);
                    _audioPlayer.write(_audioTempBuff, frameData.length, samplingRate, 16, channels);
                    break;
                default:
                    break;
            }
        }
    }

    
	public void onReceiveVideoData(byte[] frameData, VideoDecoder.VideoType videoType) {
        // Any type other than MJPEG or MPEG4 is decoded as H264.
        VideoDecoder.VideoType type = VideoDecoder.VideoType.VideoTypeH264;
        if(videoType == VideoDecoder.VideoType.VideoTypeMJPEG)
        	type = VideoDecoder.VideoType.VideoTypeMJPEG;
        else if(videoType == VideoDecoder.VideoType.VideoTypeMPEG4)
        	type = VideoDecoder.VideoType.VideoTypeMPEG4;

        Bitmap bmp = _decoder.decodeVideo(frameData, type);

        // A null bitmap yields no picture, and the frame is dropped.
        if(bmp!=null) {
            this.onReceiveSegment(bmp);
        }

    } // end of onReceiveVideoData

	@Override
	public void onReceiveVideoData(byte[] data, int channel, int mediaType) {
	}
	
	@Override
	public void onReceiveData(byte[] data, byte[] metaData, boolean isAudio){
	}

	@Override
	public void mediaPlayRequestStatus(int channel,
			String start,String end,
			ApproClientDefines.ApproMediaPlayStatus result) {
	}
	
	@Override
	protected void setRecordingAuto(){
        ((Appro2020_PlaybackClient)_PlaybackStream).doSetRecordingModeAuto();
	};
	
    @Override
    public boolean capableOf(String token) {
        if(token.equals("pt")) {
    		// The channel ID minus one is the controller's index, so channel 1 queries index 0.
    		// Any other token returns false.
    		return ((Appro2020_Controller)_ControlStream).isSupportPT(Integer.valueOf(this.getChannelID()).intValue()-1);
        } else if(token.equals("zoom")) {
        	return ((Appro2020_Controller)_ControlStream).isSupportZoom(Integer.valueOf(this.getChannelID()).intValue()-1);
        }
        return false;
    }

    @Override
    public void relativePTZ(double pan, double tilt, double zoom) {
    	// Copied into final locals so the anonymous Runnable can capture them.
    	final double _pan = pan;
    	final double _titlt = tilt;
    	final double _zoom = zoom;
    	
    	// The caller returns at once; commands from separate calls may run in any order relative
    	// to each other.
    	new Thread(new Runnable() {
			
			@Override
			public void run() {
				int chID = Integer.valueOf(getChannelID()).intValue()-1;
		        // Speed is read once and used for every axis in this call.
		        int speed = ((Appro2020_Controller)_ControlStream).ptz_getMoveSpeed(chID);
		        // Only the sign of each value matters, and zero skips that axis. For example, pan
		        // 0.5, tilt 0 and zoom -1 send code 3 and then code 10.
		        if (_pan !=0){
		            if (_pan>0)
		            	((Appro2020_Controller)_ControlStream).ptz_pan_zoom(speed, chID, 3);
		            else
		            	((Appro2020_Controller)_ControlStream).ptz_pan_zoom(speed, chID, 7);
		        }
		        if (_titlt !=0){
		            if (_titlt>0)
		            	((Appro2020_Controller)_ControlStream).ptz_pan_zoom(speed, chID, 1);
		            else
		            	((Appro2020_Controller)_ControlStream).ptz_pan_zoom(speed, chID, 5);
		        }
		        if (_zoom !=0){
		            if (_zoom>0)
		            	((Appro2020_Controller)_ControlStream).ptz_pan_zoom(speed, chID, 9);
		            else
		            	((Appro2020_Controller)_ControlStream).ptz_pan_zoom(speed, chID, 10);
		        }
			}
		}).start();
        
    }

}
