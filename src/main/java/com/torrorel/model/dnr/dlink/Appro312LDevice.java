/*
 * Drives a nine-channel recorder through three stream clients (live video, controller, playback)
 * that every channel shares, and routes their callbacks back into per-channel objects. sync parses
 * the connection string into credentials, host and port for those clients, builds the channels on
 * a worker thread, then starts live mode. onReceiveData decodes each frame header, maps its
 * one-bit device ID to a channel index, feeds that channel and tracks playback time codes. active
 * switches between live and playback by stopping one client before starting the other; pause, step
 * and speed act on the playback client. After live start succeeds, a timer polls the recording
 * mode every five seconds.
 */
package com.torrorel.model.dnr.dlink;

import android.graphics.Bitmap;

import com.jalsalor.media.VideoDecoder;
import com.jalsalor.utils.BitArrayBufferEx;
import com.jalsalor.utils.LogEx;
import com.torrorel.model.Channel;
import com.torrorel.model.Device;
import com.torrorel.model.IStreamSourceListener;
import com.torrorel.model.StreamSource;
import com.torrorel.model.sources.dnr.dlink.Appro312L_Controller;
import com.torrorel.model.sources.dnr.dlink.Appro312L_LiveClient;
import com.torrorel.model.sources.dnr.dlink.Appro312L_PlaybackClient;
import com.torrorel.model.sources.dnr.dlink.ApproClientDefines;
import com.torrorel.model.sources.dnr.dlink.ApproStreamAudioHeader;
import com.torrorel.model.sources.dnr.dlink.ApproStreamVideoHeader;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Timer;
import java.util.TimerTask;

public class Appro312LDevice extends Device implements IStreamSourceListener
{
	/**
	 * Count of channels sync builds; it also matches the nine device-ID bits (0x1 to 0x100) that
	 * onReceiveData maps to indexes 0 to 8.
	 */
	private static final int num_of_channel = 9;
	private boolean _isActivated = false;
	/**
	 * Set true only by the playback success status and cleared by the playback failure statuses;
	 * pause, stepPrev and stepNext do nothing while it is false.
	 */
	private boolean _isPlaying = false;
	/**
	 * Lets the step methods pause only when playback is still running.
	 */
	private boolean _isPaused = false;
	
	/**
	 * Header time of the first frame with a nonzero time since playback started, with 0 meaning
	 * not yet captured; active(Playback) and reset clear it.
	 */
	private long 	_startPlaybackTime = 0;	
	/**
	 * Last header time reported, so a time code goes out only when the frame time changes.
	 */
	private long 	_lastPlaybackTime = 0;
	/**
	 * Elapsed offset (last minus start, cast to int), used as the base for gotoTime when stepping.
	 */
	private int 	_currPlaybackTime = 0;

	
	/**
	 * Starts as Unknown, so the first active() call differs from it and really starts the live
	 * stream.
	 */
	private PlayMode _lastPlayMode = PlayMode.Unknown;
	
	private StreamSource 	_VideoStream;
	private StreamSource 	_AudioStream;
	private StreamSource 	_ControlStream;
	private StreamSource 	_PlaybackStream;
	private List<Channel>	_Channels;
	
	private Timer _timer = null;
	private CheckRecordingModeTask   _checkTask = null;
	
	@Override
	public boolean isSupportMediaControl() 
	{
		return true;
	}
	
	public PlayMode getPlayMode()
	{
		return _lastPlayMode;
	}
	
	/**
	 * Fields are nulled so that startCheckingTask builds new instances instead of reusing cancelled
	 * ones.
	 */
	private void stopCheckingTask()
	{
		// A cancelled Timer rejects new tasks, and a TimerTask that was scheduled or cancelled
		// cannot be scheduled again, so both must be replaced.
		if(_timer != null) 				{_timer.cancel(); 	_timer = null;}
		if(_checkTask != null)			{_checkTask.cancel(); _checkTask = null;}
	}
	/**
	 * Creates only the missing instances; callers must run stopCheckingTask first so that a fresh,
	 * unscheduled task is handed to the timer.
	 */
	private void startCheckingTask()
	{
		if(_timer == null)			{_timer = new Timer();}
		if(_checkTask == null)		{_checkTask = new CheckRecordingModeTask();}
	}
	
	/**
	 * Splits the connection string into user, password, host and port. For example,
	 * "u:p@x@host:8080" gives user u, password "p@x", host "host" and port 8080.
	 */
	private void setHostInfo()
	{
		String[] userInfos = null;
		String connectionString = getConnectionString().replace("http://", "");
	
		// Everything before the last '@' is user info; the loop rejoins earlier pieces with '@',
		// so a password may contain '@'.
		userInfos = connectionString.split("@");
		
		String userInfoLine = null;
		String urlLine = null;
		if(userInfos.length > 1)
		{
			userInfoLine ="";
			for(int i = 0 ; i < userInfos.length - 1 ; i++)
			{
				if(userInfoLine == "")
					userInfoLine += userInfos[i];
				else 
					userInfoLine += "@" + userInfos[i];
			}
		}
		// Removing the user-info prefix leaves "host" or "host:port".
		if(userInfoLine != null)	urlLine = connectionString.replace(userInfoLine + "@", "");
		else 						urlLine = connectionString;
		
		String userName = "";
		String password = "";		
		int port = 80;
		if(userInfoLine != null)
		{
			// A password is taken only when the user info has exactly one ':'; otherwise it stays
			// empty and the user name is the text before the first ':'.
			String[] userInfoTemp = userInfoLine.split(":");
			if(userInfoTemp.length == 2)		
				password = userInfoTemp[1];	
			userName = userInfoTemp[0];
		}
		
		// The port is parsed only when the host part has exactly one ':', otherwise it stays 80;
		// Integer.valueOf throws NumberFormatException on a non-numeric port.
		String[] urlInfoTemp = urlLine.split(":");
		if(urlInfoTemp.length == 2)		
			port = Integer.valueOf(urlInfoTemp[1]);
		
		// The same credentials and endpoint go to the live, control and playback clients.
		_VideoStream._userName 			= userName;
		_VideoStream._password 			= password;
		_VideoStream._host 				= urlInfoTemp[0];
		_VideoStream._port 				= port;
				
		_ControlStream._userName		= userName;
		_ControlStream._password 		= password;
		_ControlStream._host 			= urlInfoTemp[0];
		_ControlStream._port 			= port;
		
		_PlaybackStream._userName	= userName;
		_PlaybackStream._password 	= password;
		_PlaybackStream._host 		= urlInfoTemp[0];
		_PlaybackStream._port 		= port;
		
	}
		
	@Override
	public BitArrayBufferEx getRecordedDays(int channelNO, int year, int month) 
	{
		// The cast holds because the constructor assigns an Appro312L_PlaybackClient to this
		// field.
		return ((Appro312L_PlaybackClient)_PlaybackStream).getRecordedDays(channelNO, year, month);
	}
	
	@Override
	public BitArrayBufferEx getRecordedMins(int channelNO, int year, int month, int day)
	{
		return ((Appro312L_PlaybackClient)_PlaybackStream).getRecordedMins(channelNO, year, month, day);
	}

	@Override
	public List<Channel> getChannels() 
	{
		return _Channels;
	}
	
	/**
	 * Registers this device as listener of each client, so their data and status callbacks arrive
	 * in onReceiveData and mediaPlayRequestStatus.
	 */
	public Appro312LDevice()
	{
		super();
		
		_VideoStream = new Appro312L_LiveClient();
		_VideoStream.setListenr(this);
		
		_ControlStream = new Appro312L_Controller();
		_ControlStream.setListenr(this);
			
		_PlaybackStream = new Appro312L_PlaybackClient();
		_PlaybackStream.setListenr(this);
		
		_Channels = new ArrayList<Channel>();
	}
	
	/**
	 * setHostInfo runs on the caller's thread before the worker starts, so the clients have their
	 * endpoint before any channel or stream is activated.
	 */
	@Override
	public void sync() 
	{
		setHostInfo();
		new Thread(new Runnable(){
			@Override
			public void run() 
			{
				// Clearing first keeps a repeated sync from adding duplicate channels.
				_Channels.clear();
				// Channel IDs run "1" to "9", while list indexes and the isSupportPT arguments
				// below run 0 to 8.
				for(int i= 1 ; i <= num_of_channel ; i++)
				{
					Appro312LChannel channel = new Appro312LChannel();
					channel.setChannelID(""+i);
					channel.setName("CH"+i);
					channel.setDevice(Appro312LDevice.this);
					channel.setConnectionString(getConnectionString());
					channel.setVideoSource(_VideoStream);
					channel.setAudioSource(_AudioStream);
					channel.setControlSource(_ControlStream);
					channel.setPlaybackSource(_PlaybackStream);
					channel.active();
					_Channels.add(channel);
				}
				// Starts live mode only after all channels exist, then queries each index's PT
				// support before listeners learn of the new list.
				active();
				for(int i= 0 ; i < num_of_channel ; i++)
					((Appro312L_Controller)_ControlStream).isSupportPT(i);
				notifyChannelListUpdated();
			}
		}).start();
	}

	@Override
	public void onReceiveData(byte[] src, byte[] header, boolean isAudio) {
		if(isAudio == true)
		{
			VideoDecoder.AudioType audioType = VideoDecoder.AudioType.AudioTypeUnknown;
			ApproStreamAudioHeader audioHeader = new ApproStreamAudioHeader();
			audioHeader.setHeader(header);

			switch ((int)audioHeader.lCodingType)
	        {
	        	case ApproStreamAudioHeader._AUDIOFMT_PCM:	audioType = VideoDecoder.AudioType.AudioTypePCM;	break;
	        	case ApproStreamAudioHeader._AUDIOFMT_G726:	audioType = VideoDecoder.AudioType.AudioTypeg726;	break;
	        	case ApproStreamAudioHeader._AUDIOFMT_G711a:	audioType = VideoDecoder.AudioType.AudioTypeG711a;	break;
	        	case ApproStreamAudioHeader._AUDIOFMT_G711u:	audioType = VideoDecoder.AudioType.AudioTypeG711u;	break;
	        	case ApproStreamAudioHeader._AUDIOFMT_AAC:	audioType = VideoDecoder.AudioType.AudioTypeAAC;	break;
	        	case ApproStreamAudioHeader._AUDIOFMT_AMR:	audioType = VideoDecoder.AudioType.AudioTypeAMR;	break;
	        	// A codec outside the mapped set drops the frame.
	        	default:return;
	        }
			int ch = 0;
			// The device ID has one bit per channel: bit n gives index n, so 0x10 gives 4. Any
			// other value, including several bits set, leaves index 0.
			switch(audioHeader.sDevID)
			{
				case 0x00000001:	ch = 0;	break;
				case 0x00000002:	ch = 1;	break;
				case 0x00000004:	ch = 2;	break;
				case 0x00000008:	ch = 3; break;
				case 0x00000010:	ch = 4; break;
				case 0x00000020:	ch = 5; break;
				case 0x00000040:	ch = 6; break;
				case 0x00000080:	ch = 7; break;
				case 0x00000100:	ch = 8; break;
			}
			((Appro312LChannel)_Channels.get(ch)).onReceiveAudioData(src, audioType, (int)audioHeader.lSampleRate, (int)audioHeader.lSampleBits, audioHeader.sChannel);
			LogEx.i("", String.format(Locale.US, "onReceiveAudioData( %s ) - audioType:%s, Rate:%d, Bits:%d, Channel:%d", 
					ch, audioType.toString(), audioHeader.lSampleRate, audioHeader.lSampleBits, audioHeader.sChannel));
		}
		else
		{
			VideoDecoder.VideoType videType = VideoDecoder.VideoType.VideoTypeUnknown; 
			ApproStreamVideoHeader videoHeader = new ApproStreamVideoHeader();
			videoHeader.setHeader(header);
			
			switch ((int)videoHeader.lCodingType)
	        {
	        	case ApproStreamVideoHeader._VIDEOFMT_MPEG4I:
	        	case ApproStreamVideoHeader._VIDEOFMT_MPEG4P:
	        	case ApproStreamVideoHeader._VIDEOFMT_MPEG4B:	videType = VideoDecoder.VideoType.VideoTypeMPEG4;	break;
	        	case ApproStreamVideoHeader._VIDEOFMT_H264I:
	        	case ApproStreamVideoHeader._VIDEOFMT_H264P:	videType = VideoDecoder.VideoType.VideoTypeH264;	break;
	        	case ApproStreamVideoHeader._VIDEOFMT_JPEG:	videType = VideoDecoder.VideoType.VideoTypeMJPEG;	break;
	        	default:return;
	        }
			
			int ch = 0;
			switch(videoHeader.sDevID)
			{
				case 0x00000001:	ch = 0;	break;
				case 0x00000002:	ch = 1;	break;
				case 0x00000004:	ch = 2;	break;
				case 0x00000008:	ch = 3; break;
				case 0x00000010:	ch = 4; break;
				case 0x00000020:	ch = 5; break;
				case 0x00000040:	ch = 6; break;
				case 0x00000080:	ch = 7; break;
				case 0x00000100:	ch = 8; break;
			}
			
			// A speed of 0 marks the end of the stream. In playback mode this stops the playback
			// client and reports onPlaybackStop; in every mode the frame is dropped.
			if(videoHeader.lPlaySpeed == 0)
			{
				if(_lastPlayMode == PlayMode.Playback)
				{
					((Appro312L_PlaybackClient)_PlaybackStream).stopStream();
					if(this._listener != null)	this._listener.onPlaybackStop(ch);
				}
				
				return;
			}

			// Frames with a zero width or height are dropped before time tracking and decoding.
			if(videoHeader.sWidth == 0 || videoHeader.sHeight == 0)
				return;

			//*** write time
			if(videoHeader.lTimeSec != 0)
			{
				// channel keeps the index found above; the switch below recomputes ch from the
				// same device ID, so both hold the same value.
				int channel = ch;
				switch(videoHeader.sDevID)
				{
					case 0x00000001:	ch = 0;	break;
					case 0x00000002:	ch = 1;	break;
					case 0x00000004:	ch = 2;	break;
					case 0x00000008:	ch = 3; break;
					case 0x00000010:	ch = 4; break;
					case 0x00000020:	ch = 5; break;
					case 0x00000040:	ch = 6; break;
					case 0x00000080:	ch = 7; break;
					case 0x00000100:	ch = 8; break;
				}
				
				// Latches the first nonzero frame time as the base for elapsed time.
				if(_startPlaybackTime == 0)
					_startPlaybackTime = videoHeader.lTimeSec;
				// Example: start 1000 with frames at 1000, 1000 and 1001 gives onTimeCode(ch, 0)
				// once, then onTimeCode(ch, 1), and leaves _currPlaybackTime at 1.
				if(_lastPlaybackTime != videoHeader.lTimeSec)
				{
					_lastPlaybackTime = videoHeader.lTimeSec;
					if(this._listener != null)	this._listener.onTimeCode(channel, this._lastPlaybackTime - _startPlaybackTime);
					_currPlaybackTime = (int) (_lastPlaybackTime - _startPlaybackTime);
				}
			}
			
	
			// Relies on sync having filled the list up to index ch.
			if(_Channels.get(ch) != null)
				((Appro312LChannel)_Channels.get(ch)).onReceiveVideoData(src, videType);
		}
	}

	@Override public void onReceiveSegment(Bitmap bitmap)	{}

	@Override public void onError() {}

	@Override public void onRetry() {}

	@Override public void onFinish() {}

	@Override
	public void mediaPlayRequestStatus(int channelNumber, String start, String end, ApproClientDefines.ApproMediaPlayStatus errorStatus) 
	{
		
		// A successful live start restarts recording-mode polling: first check after 100 ms, then
		// every 5000 ms. Stopping first gives the timer a fresh task.
		if(errorStatus == ApproClientDefines.ApproMediaPlayStatus.Status_Live_Success_And_Start)
		{
			this.stopCheckingTask();
			this.startCheckingTask();
			_timer.scheduleAtFixedRate(_checkTask, 100, 5000);
				
		}
		else if(errorStatus == ApproClientDefines.ApproMediaPlayStatus.Status_Live_Start_Failed_By_Connection_Error)
		{
			if(this._listener != null)	
				this._listener.onLiveStartPlayFail(channelNumber, ApproClientDefines.DeviceConnectorError.DeviceConnectorError_Connection_Error);
		}
		else if(errorStatus == ApproClientDefines.ApproMediaPlayStatus.Status_Live_Get_ID_Failed)
		{
			if(this._listener != null)	
				this._listener.onLiveStartPlayFail(channelNumber, ApproClientDefines.DeviceConnectorError.DeviceConnectorError_Too_Many_Users);			
		}
		else if(errorStatus == ApproClientDefines.ApproMediaPlayStatus.Status_Playback_Success_And_Start)
		{
			// The playback statuses set _isPlaying, which gates pause and stepping. Statuses not
			// listed here are ignored.
			_isPlaying = true;
			if(this._listener != null)	
				this._listener.onPlaybackStartPlay(channelNumber, start, end);			
		}
		else if(errorStatus == ApproClientDefines.ApproMediaPlayStatus.Status_Playback_Start_Failed_By_Connection_Error)
		{
			_isPlaying = false;
			if(this._listener != null)	
				this._listener.onPlaybackStartPlayFail(channelNumber, ApproClientDefines.DeviceConnectorError.DeviceConnectorError_Connection_Error);
		}
		else if(errorStatus == ApproClientDefines.ApproMediaPlayStatus.Status_Playback_Get_ID_Failed)
		{
			_isPlaying = false;
			if(this._listener != null)	
				this._listener.onPlaybackStartPlayFail(channelNumber, ApproClientDefines.DeviceConnectorError.DeviceConnectorError_Too_Many_Users);			
		}
		else if(errorStatus == ApproClientDefines.ApproMediaPlayStatus.Status_Playback_No_Data)
		{
			_isPlaying = false;
			if(this._listener != null)	
				this._listener.onPlaybackStartPlayFail(channelNumber, ApproClientDefines.DeviceConnectorError.DeviceConnectorError_No_Data);			
		}
		
	}

	@Override
	public void onReceiveVideoData(byte[] data, int channel, int mediaType) 
	{
		
	}

	@Override
	public void active(PlayMode mode, int ch, String start, String end) 
	{
		// Acts only when the mode changes, so a second call in the same mode is a no-op even with
		// a different ch or time range. Playback clears timing and flags before starting, and
		// _isPlaying stays false until the success status arrives.
		if(mode != _lastPlayMode)
		{
			if(mode == PlayMode.Live)
			{
				((Appro312L_PlaybackClient)_PlaybackStream).stopStream();
				((Appro312L_LiveClient)_VideoStream).startStream();
			}
			else if(mode == PlayMode.Playback)
			{
				((Appro312L_LiveClient)_VideoStream).stopStream();
				_startPlaybackTime = 0;	
				_lastPlaybackTime = 0;
				_isPaused = false;
				_isPlaying = false;
				((Appro312L_PlaybackClient)_PlaybackStream).startStream(ch, start, end);
			}
			_lastPlayMode = mode;
		}

	}
	
	@Override
	public void active() 
	{
		// Default activation: live mode, channel 0, no time range.
		active(PlayMode.Live, 0, null, null);
	}

	/**
	 * Stops both clients and clears the playback state; setting the mode back to Unknown makes the
	 * next active(Live) start the stream again.
	 */
	@Override
	public void reset() 
	{
		((Appro312L_PlaybackClient)_PlaybackStream).stopStream();
		((Appro312L_LiveClient)_VideoStream).stopStream();
		_startPlaybackTime = 0;	
		_lastPlaybackTime = 0;
		_isPaused = false;
		_isPlaying = false;
		_lastPlayMode = PlayMode.Unknown;
	}
	
	/**
	 * Streams and polling stop before each channel built by sync is destroyed.
	 */
	@Override
	public void destory()
	{
		reset();
		stopCheckingTask();
		
		List<Channel> channels  = getChannels();
		for(Channel ch : channels)
		{
			ch.destory();
		}
	}
	
	/**
	 * Takes effect only during playback after the success status; the listener is told after the
	 * client command is issued.
	 */
	@Override
	public void pause(boolean pause, int channel)
	{
		if(_isPlaying && _lastPlayMode != PlayMode.Live)
		{
			if(pause)
			{
				_isPaused = true;
				((Appro312L_PlaybackClient)_PlaybackStream).doPause();
				if(this._listener != null)	this._listener.onPlaybackPause(channel);
			}
			else 
			{
				_isPaused = false;
				((Appro312L_PlaybackClient)_PlaybackStream).doPlay();
				if(this._listener != null)	this._listener.onPlaybackPlay(channel);
			}
		}
	}
	/**
	 * Runs on a worker thread. It pauses first if needed, then seeks the playback client to one
	 * before the elapsed offset but reports one before the absolute header time. Example: start
	 * 1000 and last 1005 give gotoTime(4) and a listener value of 1004.
	 */
	@Override
	public void stepPrev(int channel)
	{
		if(_isPlaying)
		{
			final int ch = channel;
			new Thread(new Runnable(){
				@Override
				public void run() 
				{
					if(_isPaused == false)	pause(true, ch);
					long currPlayTime = _lastPlaybackTime-1;
					
					((Appro312L_PlaybackClient)_PlaybackStream).gotoTime(_currPlaybackTime-1);
					
					if(_listener != null)	_listener.onPlaybackStepPrev(ch, currPlayTime);
				}
			}).start();
		}
	}
	/**
	 * Mirrors stepPrev one step forward: with start 1000 and last 1005 it calls gotoTime(6) and
	 * reports 1006.
	 */
	@Override
	public void stepNext(int channel)
	{
		if(_isPlaying)
		{
			final int ch = channel;
			new Thread(new Runnable(){
				@Override
				public void run() 
				{
					if(_isPaused == false)	pause(true, ch);
					long currPlayTime = _lastPlaybackTime+1;
					
					((Appro312L_PlaybackClient)_PlaybackStream).gotoTime(_currPlaybackTime+1);
					
					if(_listener != null)	_listener.onPlaybackStepNext(ch, currPlayTime);
				}
			}).start();
		}
	}
	/**
	 * Refused only in Live mode. Only the rates 1000 to 32000 are sent to the device; negative
	 * rates, 250, 500 and any other ID are reported as UnknownSpeedRate without contacting it. The
	 * device's reply is mapped back to the enum, and a reply that matches no rate also gives
	 * UnknownSpeedRate.
	 */
	@Override
	public void speed(ApproClientDefines.PlaySpeedRate speedRate, int channel)
	{		
		if(_lastPlayMode != PlayMode.Live)
		{
			final int ch = channel;
			final ApproClientDefines.PlaySpeedRate lastRate = speedRate;
			new Thread(new Runnable(){
				ApproClientDefines.PlaySpeedRate newSpeed = ApproClientDefines.PlaySpeedRate.UnknownSpeedRate;
				@Override
				public void run() 
				{
					switch(lastRate.getEventID())
					{
					case -32000: case -16000: case -8000: case -4000: case -2000: case -1000: case -500: case -250:
					case 250: case 500:
					default:
						newSpeed = ApproClientDefines.PlaySpeedRate.UnknownSpeedRate; break;
					case 1000: case 2000: case 4000: case 8000: case 16000: case 32000:
						int event = ((Appro312L_PlaybackClient)_PlaybackStream).playSpeed(lastRate.getEventID());
						for(ApproClientDefines.PlaySpeedRate rate : ApproClientDefines.PlaySpeedRate.values())
							if(rate.getEventID() == event)	newSpeed = rate;
						break;
					}
					
					if(_listener != null)	_listener.onPlaybackSpeed(ch, newSpeed);
				}
			}).start();
		}
	}
	@Override
	public void stop(int ch)
	{
		
	}

	/**
	 * Runs on the timer thread and asks the device for channel 0's recording mode only,
	 * translating the four known modes into listener calls. When no listener is set, the device is
	 * not queried at all.
	 */
	public class CheckRecordingModeTask extends TimerTask
	{
		@Override
		public void run()
		{
			if(_listener != null)
			{
				int ch = 0;
				ApproClientDefines.ApproDeviceRecordingMode mode = ((Appro312L_PlaybackClient)_PlaybackStream).doCheckRecordingMode(ch);
				if(mode == ApproClientDefines.ApproDeviceRecordingMode.RM_Off)			_listener.onRecordOff(ch);
				else if(mode == ApproClientDefines.ApproDeviceRecordingMode.RM_Always)		_listener.onRecAlways(ch);
				else if(mode == ApproClientDefines.ApproDeviceRecordingMode.RM_Schedule)	_listener.onRecSchedule(ch);
				else if(mode == ApproClientDefines.ApproDeviceRecordingMode.RM_Motion)		_listener.onRecMotion(ch);
			}
		}
	}
	
}
