/*
 * Adapts one 16-channel recorder to the generic Device model. It owns a live client, a controller
 * and a playback client, and routes their stream callbacks to per-channel objects. sync copies
 * user, password, host and port from the connection string into all three clients, then on a
 * background thread rebuilds the channel list, starts live mode and queries each channel through
 * the controller. onReceiveData decodes each header, picks a codec and a channel from a
 * one-bit-per-channel mask and passes the payload to that channel; playback video headers also
 * drive time-code reporting. Mode changes go through active, which stops one client before
 * starting the other; pause, step and speed act on the playback client and report through the
 * listener.
 */
package com.torrorel.model.dnr.dlink;

import android.graphics.Bitmap;

import com.jalsalor.media.VideoDecoder.AudioType;
import com.jalsalor.media.VideoDecoder.VideoType;
import com.jalsalor.utils.BitArrayBufferEx;
import com.jalsalor.utils.LogEx;
import com.torrorel.model.Channel;
import com.torrorel.model.Device;
import com.torrorel.model.IStreamSourceListener;
import com.torrorel.model.StreamSource;
import com.torrorel.model.sources.dnr.dlink.Appro2020_Controller;
import com.torrorel.model.sources.dnr.dlink.Appro2020_LiveClient;
import com.torrorel.model.sources.dnr.dlink.Appro2020_PlaybackClient;
import com.torrorel.model.sources.dnr.dlink.ApproClientDefines.ApproDeviceRecordingMode;
import com.torrorel.model.sources.dnr.dlink.ApproClientDefines.ApproMediaPlayStatus;
import com.torrorel.model.sources.dnr.dlink.ApproClientDefines.DeviceConnectorError;
import com.torrorel.model.sources.dnr.dlink.ApproClientDefines.PlaySpeedRate;
import com.torrorel.model.sources.dnr.dlink.ApproStreamAudioHeader;
import com.torrorel.model.sources.dnr.dlink.ApproStreamVideoHeader;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Timer;
import java.util.TimerTask;

public class Appro2020Device extends Device implements IStreamSourceListener {
    /**
     * Fixed channel count: sync creates exactly this many channels, and the sDevID masks in
     * onReceiveData cover only bits 0 to 15, which matches this count.
     */
    private static final int num_of_channel = 16;
    private boolean _isActivated = false;
    /**
     * Set true only by the playback-success status in mediaPlayRequestStatus and cleared by the
     * failure statuses, active(Playback) and reset; pause, stepPrev and stepNext do nothing while
     * it is false.
     */
    private boolean _isPlaying = false;
    /**
     * Records whether doPause was the last command sent, so the step methods send a pause first
     * only when playback is still running.
     */
    private boolean _isPaused = false;
    
    /**
     * Device time (lTimeSec) of the first forwarded video frame with a nonzero time since the last
     * active(Playback) or reset; zero means no origin has been captured yet.
     */
    private long _startPlaybackTime = 0;
    /**
     * Last lTimeSec seen; onTimeCode fires only when an incoming frame carries a different value,
     * so at most once per distinct second.
     */
    private long _lastPlaybackTime = 0;
    /**
     * Seconds elapsed since _startPlaybackTime, narrowed to int; the step methods pass this offset
     * plus or minus one to gotoTime.
     */
    private int _currPlaybackTime = 0;
    
    /**
     * Unknown after construction and after reset, so the next active call never matches it and
     * always switches streams.
     */
    private PlayMode _lastPlayMode = PlayMode.Unknown;
    /**
     * Timer and task are created together and cancelled together; a cancelled TimerTask cannot be
     * scheduled again, so each restart needs new instances.
     */
    private Timer	       _timer		= null; 
    private CheckRecordingModeTask	_checkTask = null;
    
    private StreamSource _AudioStream;
    private StreamSource _VideoStream;    
    private StreamSource _ControlStream;
    private StreamSource _PlaybackStream;
    
    private List<Channel> _Channels;
     
    /**
     * Registers this object as listener on all three clients, so their data and status callbacks
     * arrive in onReceiveData and mediaPlayRequestStatus. Host and credentials stay unset until
     * sync calls setHostInfo.
     */
    public Appro2020Device(){
        this._VideoStream = new Appro2020_LiveClient();
        this._VideoStream.setListenr(this);
        
        this._ControlStream = new Appro2020_Controller();
        this._ControlStream.setListenr(this);
        
        this._PlaybackStream = new Appro2020_PlaybackClient();
        this._PlaybackStream.setListenr(this);
        
        this._Channels = new ArrayList<Channel>();
    }
    
    @Override
    public boolean isSupportMediaControl(){ return true; }
    
    public PlayMode getPlayMode(){
        return this._lastPlayMode;
    }
    
    /**
     * Cancels and drops both objects so the next startCheckingTask builds fresh ones; when neither
     * exists this does nothing.
     */
    private void stopCheckingTask(){
        if(_timer != null){
            _timer.cancel();
            _timer = null;
        }
        if(_checkTask != null){
            _checkTask.cancel();
            _checkTask = null;
        }
    }
    
    /**
     * Only builds the objects and does not schedule them; mediaPlayRequestStatus calls
     * stopCheckingTask first, because java.util.Timer throws IllegalStateException when a task is
     * scheduled twice.
     */
    private void startCheckingTask(){
        if(_timer == null){
            _timer = new Timer();
        }
        if(_checkTask == null){
            _checkTask = new CheckRecordingModeTask();
        }
    }
    
    /**
     * Timer body: asks the playback client for the recording mode of channel 0 and maps each of
     * the four known modes to its listener callback; any other result sends nothing. It runs on
     * the Timer's own thread, so listener callbacks arrive off the caller's thread.
     */
    public class CheckRecordingModeTask extends TimerTask 
    {
        @Override
        public void run() 
        {
            if(_listener != null){
                Appro2020_PlaybackClient playbackClient = (Appro2020_PlaybackClient)_PlaybackStream;
                ApproDeviceRecordingMode mode = playbackClient.doCheckRecordingMode(0);
                if(mode == ApproDeviceRecordingMode.RM_Off){
                    _listener.onRecordOff(0);
                }else if(mode == ApproDeviceRecordingMode.RM_Always){
                    _listener.onRecAlways(0);
                }else if(mode == ApproDeviceRecordingMode.RM_Schedule){
                    _listener.onRecSchedule(0);
                }else if(mode == ApproDeviceRecordingMode.RM_Motion){
                    _listener.onRecMotion(0);
                }
            }           
        }
    }
    
    private void setHostInfo(){
        String userPass = null;
        String[] parsedURL = this.getConnectionString().replace("http://", "").split("@");  
        // Credentials exist only when at least one "@" is present; otherwise userPass stays null,
        // and user and password remain empty strings.
        if(parsedURL.length > 1){
        	userPass = "";
        	for(int i = 0; i < parsedURL.length - 1; i++){
        		if(userPass == ""){
        			userPass += parsedURL[i];
        		}else{
        			userPass += "@" + parsedURL[i];
        		}
        	}
        }
        String connectionStr = this.getConnectionString().replace("http://", "");
        if(userPass != null){
            connectionStr =connectionStr.replace(userPass + "@", "");
        }
        
        String userName = "";
        String password = "";
        if(userPass != null){
            String[] userInfo = userPass.split(":");                
            // A password is taken only when splitting on ":" gives exactly two pieces; "user"
            // alone, or text with more colons, leaves the password empty and keeps the first piece
            // as the user name.
            if(userInfo.length == 2){
                password = userInfo[1];
            }            
            userName = userInfo[0];
        }
        
        // Port 80 is used unless the host part has exactly one colon; Integer.valueOf throws
        // NumberFormatException when the text after that colon is not a number.
        int port = 80;
        String[] hostAndPort = connectionStr.split(":");  
        if(hostAndPort.length == 2){
            port = Integer.valueOf(hostAndPort[1]);
        }
        
        // All three clients receive the same user, password, host and port.
        _VideoStream._userName = userName;
        _VideoStream._password = password;       
        _VideoStream._host = hostAndPort[0];
        _VideoStream._port = port;
        
        _ControlStream._userName = userName;
        _ControlStream._password = password;
        _ControlStream._host = hostAndPort[0];
        _ControlStream._port = port;    
        
        _PlaybackStream._userName = userName;
        _PlaybackStream._password = password;          
        _PlaybackStream._host = hostAndPort[0];
        _PlaybackStream._port = port; 
    }

    @Override
    public BitArrayBufferEx getRecordedDays(int channelNO, int year, int month) {
        // Passed straight to the playback client, with no check on the current mode.
        return ((Appro2020_PlaybackClient)_PlaybackStream).getRecordedDays(channelNO, year, month);
    }

    @Override
    public BitArrayBufferEx getRecordedMins(int channelNO, int year, int month, int day) {
        return ((Appro2020_PlaybackClient)_PlaybackStream).getRecordedMins(channelNO, year, month, day);
    }

    @Override
	public List<Channel> getChannels() {
		// Returns the live list that sync's background thread clears and refills, so a caller
		// reading it during sync can see fewer than 16 entries.
		return _Channels;
	}

    @Override
	public void sync() {
        // Runs on the caller's thread before the worker starts, so every client holds its endpoint
        // before any stream is opened.
        setHostInfo();
        new Thread( new Runnable() {
            @Override
            public void run() {
                _Channels.clear();
                
                // Channel IDs are the strings "1" to "16" and names "CH1" to "CH16", while list
                // positions run 0 to 15; onReceiveData maps mask bit n to position n, so bit 0
                // reaches channel "1".
                for(int i = 1; i <= num_of_channel; i++){
                    Appro2020Channel ch = new Appro2020Channel();
                    ch.setChannelID(i+"");
                    ch.setName("CH"+i);
                    ch.setDevice(Appro2020Device.this);
                    ch.setConnectionString(Appro2020Device.this.getConnectionString());
                    ch.setVideoSource(Appro2020Device.this._VideoStream);
                    ch.setAudioSource(_AudioStream);
                    ch.setControlSource(Appro2020Device.this._ControlStream);
                    ch.setPlaybackSource(Appro2020Device.this._PlaybackStream);
                    ch.active();
                    _Channels.add(ch);
                }  
                
                // Live streaming starts only after all channels are in the list, because
                // onReceiveData looks up incoming frames by list position.
                Appro2020Device.this.active();
                
                Appro2020_Controller controller = (Appro2020_Controller)_ControlStream;
                // Uses 0-based indices; listeners hear of the new list only after every index has
                // been queried.
                for(int i = 0; i < num_of_channel; i++){
                    controller.isSupportPT(i);
                }                 
                
                notifyChannelListUpdated();
            }
        } ).start();
    }
    
    /**
     * Called by the clients with a payload and its raw header; isAudio decides which header type
     * parses it. A codec value outside the listed ones returns at once and drops the packet.
     */
    @Override
    public void onReceiveData(byte[] buffer, byte[] header, boolean isAudio) {
    	if(isAudio){
    		AudioType codecType = AudioType.AudioTypeUnknown;
            ApproStreamAudioHeader outAudioHeader = new ApproStreamAudioHeader();
    		outAudioHeader.setHeader(header);
    		switch((int)outAudioHeader.lCodingType){
            case ApproStreamAudioHeader._AUDIOFMT_G711u:
                codecType = AudioType.AudioTypeG711u; 
                break;
            case ApproStreamAudioHeader._AUDIOFMT_G711a:
                codecType = AudioType.AudioTypeG711a;
                break;
            case ApproStreamAudioHeader._AUDIOFMT_G726:
                codecType = AudioType.AudioTypeg726; 
                break;
            case ApproStreamAudioHeader._AUDIOFMT_AAC:
                codecType = AudioType.AudioTypeAAC; 
                break;
            case ApproStreamAudioHeader._AUDIOFMT_AMR:
                codecType = AudioType.AudioTypeAMR;
                break;
    		case ApproStreamAudioHeader._AUDIOFMT_PCM:
    		    codecType = AudioType.AudioTypePCM;
    		    break;
    		default:
    		    return;
    		}
    		
    		// sDevID carries one bit per channel
    		int chNumber = 0;
    		// Maps a single set bit to a list position, e.g. 0x0010 gives 4; a value with no bit
    		// or several bits set matches no case and leaves position 0.
    		switch(outAudioHeader.sDevID){
            case 0x0001:
                chNumber = 0;
                break;
            case 0x0002:
                chNumber = 1;
                break;
            case 0x0004:
                chNumber = 2;
                break;
            case 0x0008:
                chNumber = 3;
                break;
            case 0x0010:
                chNumber = 4;
                break;
            case 0x0020:
                chNumber = 5;
                break;
            case 0x0040:
                chNumber = 6;
                break;
            case 0x0080:
                chNumber = 7;
                break;
            case 0x0100:
                chNumber = 8;
                break;
            case 0x0200:
                chNumber = 9;
                break;
            case 0x0400:
                chNumber = 10;
                break;
            case 0x0800:
                chNumber = 11;
                break;
            case 0x1000:
                chNumber = 12;
                break;
            case 0x2000:
                chNumber = 13;
                break;
            case 0x4000:
                chNumber = 14;
                break;
            case 0x8000:
                chNumber = 15;
                break;
    		}
    		
    		((Appro2020Channel)_Channels.get(chNumber)).onReceiveAudioData(buffer, 
    										codecType, 
    										(int)outAudioHeader.lSampleRate,
    										(int)outAudioHeader.lSampleBits, 
    										outAudioHeader.sChannel);
    		
    		// Logs every audio packet at info level with its channel position and format values.
    		LogEx.i("", String.format(Locale.US, "onReceiveAudioData( %s ) - audioType:%s, Rate:%d, Bits:%d, Channel:%d", 
    								chNumber, 
    								codecType.toString(),
    								outAudioHeader.lSampleRate,
    								outAudioHeader.lSampleBits,
    								outAudioHeader.sChannel));
    	}else{
    		VideoType codecType = VideoType.VideoTypeUnknown;
                ApproStreamVideoHeader outVideoHeader = new ApproStreamVideoHeader();
                outVideoHeader.setHeader(header);
                
    		// The three MPEG-4 frame kinds map to one codec and the two H.264 kinds to another;
    		// any other coding type drops the frame.
    		switch((int)outVideoHeader.lCodingType){
    	        case ApproStreamVideoHeader._VIDEOFMT_MPEG4I:
    	        case ApproStreamVideoHeader._VIDEOFMT_MPEG4P:
    	        case ApproStreamVideoHeader._VIDEOFMT_MPEG4B:
    	            codecType = VideoType.VideoTypeMPEG4;
    	            break;
    	        case ApproStreamVideoHeader._VIDEOFMT_JPEG:
                    codecType = VideoType.VideoTypeMJPEG;
                    break;
    	        case ApproStreamVideoHeader._VIDEOFMT_H264I:
    			case ApproStreamVideoHeader._VIDEOFMT_H264P:
    				codecType = VideoType.VideoTypeH264;
    				break;
    			default:
    				return;
    		}
    		
    		// sDevID carries one bit per channel
    		int chNumber = 0;
    		switch(outVideoHeader.sDevID){
            case 0x0001:
                chNumber = 0;
                break;
            case 0x0002:
                chNumber = 1;
                break;
            case 0x0004:
                chNumber = 2;
                break;
            case 0x0008:
                chNumber = 3;
                break;
            case 0x0010:
                chNumber = 4;
                break;
            case 0x0020:
                chNumber = 5;
                break;
            case 0x0040:
                chNumber = 6;
                break;
            case 0x0080:
                chNumber = 7;
                break;
            case 0x0100:
                chNumber = 8;
                break;
            case 0x0200:
                chNumber = 9;
                break;
            case 0x0400:
                chNumber = 10;
                break;
            case 0x0800:
                chNumber = 11;
                break;
            case 0x1000:
                chNumber = 12;
                break;
            case 0x2000:
                chNumber = 13;
                break;
            case 0x4000:
                chNumber = 14;
                break;
            case 0x8000:
                chNumber = 15;
                break;
    		}
    		
    	    // A zero play speed counts as end of stream: in Playback mode the playback client
    	    // stops and the listener is told. In any mode such a frame is not forwarded.
    	    if(outVideoHeader.lPlaySpeed == 0){
                if(_lastPlayMode ==  PlayMode.Playback){
                    ((Appro2020_PlaybackClient)_PlaybackStream).stopStream();
                    if(_listener != null){
                        _listener.onPlaybackStop(chNumber);
                    }
                }
            }else{
                // Frames with zero width or height are not forwarded to a channel.
                if(outVideoHeader.sWidth != 0 && outVideoHeader.sHeight != 0){
                    // Time codes come only from frames that carry a nonzero device time, in
                    // whatever mode is current.
                    if(outVideoHeader.lTimeSec != 0){
                        
                        // Keeps the position that is reported with the time code.
                        int channelID = chNumber;
                        switch(outVideoHeader.sDevID){
                        case 0x0001:
                            chNumber = 0;
                            break;
                        case 0x0002:
                            chNumber = 1;
                            break;
                        case 0x0004:
                            chNumber = 2;
                            break;
                        case 0x0008:
                            chNumber = 3;
                            break;
                        case 0x0010:
                            chNumber = 4;
                            break;
                        case 0x0020:
                            chNumber = 5;
                            break;
                        case 0x0040:
                            chNumber = 6;
                            break;
                        case 0x0080:
                            chNumber = 7;
                            break;
                        case 0x0100:
                            chNumber = 8;
                            break;
                        case 0x0200:
                            chNumber = 9;
                            break;
                        case 0x0400:
                            chNumber = 10;
                            break;
                        case 0x0800:
                            chNumber = 11;
                            break;
                        case 0x1000:
                            chNumber = 12;
                            break;
                        case 0x2000:
                            chNumber = 13;
                            break;
                        case 0x4000:
                            chNumber = 14;
                            break;
                        case 0x8000:
                            chNumber = 15;
                            break;
                        }
                        
                        // Example: first frame at 1000 sets start and last to 1000, reports
                        // onTimeCode(ch, 0) and sets the offset to 0; a frame at 1003 reports 3
                        // and sets the offset to 3; a second frame at 1003 changes nothing. The
                        // origin is shared by all channels.
                        if(_startPlaybackTime == 0){
                            _startPlaybackTime = outVideoHeader.lTimeSec;
                        }
                        if(_lastPlaybackTime != outVideoHeader.lTimeSec){
                            _lastPlaybackTime = outVideoHeader.lTimeSec;
                            if(_listener != null){
                                _listener.onTimeCode(channelID, _lastPlaybackTime - _startPlaybackTime);
                            }
                            _currPlaybackTime = (int)(_lastPlaybackTime - _startPlaybackTime);
                        }
                    }   
                    
                    
                    // Requires sync to have filled the list first; ArrayList.get throws
                    // IndexOutOfBoundsException for a position at or past its size.
                    if(_Channels.get(chNumber) != null){
                        ((Appro2020Channel)_Channels.get(chNumber)).onReceiveVideoData(buffer, codecType);
                    }
    
                }
            }
    	}
    }
    
    /**
     * The listener interface requires these callbacks; this device takes no action on segments,
     * errors, finish, per-channel video or retries.
     */
    @Override
    public void onReceiveSegment(Bitmap bitmap) {
    }

    @Override
    public void onError() {
    }

    @Override
    public void onFinish() {
    }

    @Override
    public void mediaPlayRequestStatus(int channelNumber, String start, String end, ApproMediaPlayStatus errorCode) {
        if(errorCode == ApproMediaPlayStatus.Status_Live_Success_And_Start){
            stopCheckingTask();
            startCheckingTask();
            // startCheckingTask has just set both fields; the first poll runs after 100 ms, then
            // every 5000 ms.
            _timer.scheduleAtFixedRate(_checkTask, 100, 5000);
        }else if(errorCode == ApproMediaPlayStatus.Status_Live_Start_Failed_By_Connection_Error){
            if(_listener != null){
                _listener.onLiveStartPlayFail(channelNumber, DeviceConnectorError.DeviceConnectorError_Connection_Error);
            }
        }else if(errorCode == ApproMediaPlayStatus.Status_Live_Get_ID_Failed){
            if(_listener != null){
                _listener.onLiveStartPlayFail(channelNumber, DeviceConnectorError.DeviceConnectorError_Too_Many_Users);
            }
        }else if(errorCode == ApproMediaPlayStatus.Status_Playback_Success_And_Start){
            _isPlaying = true;
            if(_listener != null){
                _listener.onPlaybackStartPlay(channelNumber, start, end);
            }
        }else if(errorCode == ApproMediaPlayStatus.Status_Playback_Start_Failed_By_Connection_Error){
            _isPlaying = false;
            if(_listener != null){
                _listener.onPlaybackStartPlayFail(channelNumber, DeviceConnectorError.DeviceConnectorError_Connection_Error);
            }
        }else if(errorCode == ApproMediaPlayStatus.Status_Playback_Get_ID_Failed){
            _isPlaying = false;
            if(_listener != null){
                _listener.onPlaybackStartPlayFail(channelNumber, DeviceConnectorError.DeviceConnectorError_Too_Many_Users);
            }
        }else if(errorCode == ApproMediaPlayStatus.Status_Playback_No_Data){
            _isPlaying = false;
            if(_listener != null){
                _listener.onPlaybackStartPlayFail(channelNumber, DeviceConnectorError.DeviceConnectorError_No_Data);
            }
        }
    }

    @Override
    public void onReceiveVideoData(byte[] buffer, int channel, int mediaType){
    }

    @Override
    public void onRetry() {
    }
    
    @Override
    public void active(PlayMode mode, int chNumber, String begin, String end) {
        if(mode != _lastPlayMode){
            if(mode == PlayMode.Live){
                ((Appro2020_PlaybackClient)_PlaybackStream).stopStream();
                ((Appro2020_LiveClient)_VideoStream).startStream();
            }else if(mode == PlayMode.Playback){
                ((Appro2020_LiveClient)_VideoStream).stopStream();
                
                // Clears the time origin and flags before starting, so time codes count from the
                // new stream's first frame and _isPlaying waits for the success status.
                _startPlaybackTime = 0;
                _lastPlaybackTime = 0;
                _isPaused = false;
                _isPlaying = false;
                ((Appro2020_PlaybackClient)_PlaybackStream).startStream(chNumber, begin, end);
            }
            // Saved for any mode; modes other than Live and Playback start and stop nothing.
            _lastPlayMode = mode;
        }
    }

    @Override
    public void active() {
        active(PlayMode.Live, 0, null, null);
    }

    @Override
    public void reset() {
        ((Appro2020_PlaybackClient)_PlaybackStream).stopStream();
        ((Appro2020_LiveClient)_VideoStream).stopStream();
        
        _startPlaybackTime = 0;
        _lastPlaybackTime = 0;
        _isPaused = false;
        _isPlaying = false;
        _lastPlayMode = PlayMode.Unknown;
    }

    @Override
    public void destory() {
        reset();
        stopCheckingTask();
        for(Channel ch: getChannels()){
            ch.destory();
        }
    }

    @Override
    public void pause(boolean doPause, int chNumber) {
        if(_isPlaying && _lastPlayMode != PlayMode.Live){
            if (doPause) {
                _isPaused = true;
                ((Appro2020_PlaybackClient)_PlaybackStream).doPause();
                if(_listener != null){
                    _listener.onPlaybackPause(chNumber);
                }
            } else {
                _isPaused = false;
                ((Appro2020_PlaybackClient)_PlaybackStream).doPlay();
                if(_listener != null){
                    _listener.onPlaybackPlay(chNumber);
                }
            }
        }
    }

    @Override
    public void stepPrev(int chNumber) {
        if(_isPlaying){
            
            Runnable runnable = new Runnable() {      
                // Copies the channel into a field of the runnable for use on the new thread.
                int ch = chNumber;
                @Override
                public void run() {
                    if(!_isPaused){                        
                        pause(true, ch);
                    }
                                
                    long timeSec = _lastPlaybackTime - 1;
                    ((Appro2020_PlaybackClient)_PlaybackStream).gotoTime(_currPlaybackTime - 1);
                    
                    if (_listener != null) {
                        _listener.onPlaybackStepPrev(ch, timeSec);
                    }
                }
            };
            Thread t = new Thread( runnable );
            t.start();
        }
    }

    @Override
    public void stepNext(int chNumber) {
        if(_isPlaying){
            
            Runnable runnable = new Runnable() {
                int ch = chNumber;
                @Override
                public void run() {
                    if(!_isPaused){                        
                        pause(true, ch);
                    }

                    long timeSec = _lastPlaybackTime + 1;
                    ((Appro2020_PlaybackClient)_PlaybackStream).gotoTime(_currPlaybackTime + 1);
                    
                    if (_listener != null) {
                        _listener.onPlaybackStepNext(ch, timeSec);
                    }
                }
            };
            Thread t = new Thread( runnable );
            t.start();
        }
    }

    @Override
    public void speed(PlaySpeedRate spdRate, int chNumber) {
        if(_lastPlayMode != PlayMode.Live){
            Runnable runnable = new Runnable() {
                int ch = chNumber;
                PlaySpeedRate nspdRate = PlaySpeedRate.UnknownSpeedRate;
                PlaySpeedRate lastSpdRate = spdRate;
                @Override
                public void run() {
                    // Reverse rates and rates below 1x are not sent and report UnknownSpeedRate;
                    // 1x to 32x go to the client. The returned event ID is matched against every
                    // enum value, the last match wins, and no match reports UnknownSpeedRate.
                    // Example: 4000 sent, 4000 returned, the rate with ID 4000 reported.
                    switch(lastSpdRate.getEventID()){
                	    case -32000:
                	    case -16000:
                	    case -8000:
                	    case -4000:
                	    case -2000:
                	    case -1000:
                	    case -500:
                	    case -250:
                	    case 250:
                	    case 500:
                	        nspdRate = PlaySpeedRate.UnknownSpeedRate;
                	        break;
                	    case 1000:
                        case 2000:
                        case 4000:
                        case 8000:
                        case 16000:
                        case 32000:
                            int event = ((Appro2020_PlaybackClient)_PlaybackStream).playSpeed(lastSpdRate.getEventID());
                            for(PlaySpeedRate rate : PlaySpeedRate.values()){
                                if(rate.getEventID() == event){
                                    nspdRate = rate;
                                }
                            }
                            break;
                	    default:
                	        nspdRate = PlaySpeedRate.UnknownSpeedRate; 
                	        break;
                    }
                    
                    if (_listener != null) {
                        _listener.onPlaybackSpeed(ch, nspdRate);
                    }
                }
            };
            Thread t = new Thread( runnable );
            t.start();            
        }
        
    }

    @Override
    public void stop(int chNumber) {
    }
}
