/*
 * Drives a 16-channel recorder through three stream sources: a live client, a controller and a
 * playback client. It also receives their callbacks and passes results on to a listener. sync
 * copies the parsed host, port and credentials into all three sources. It then rebuilds the
 * channel list on a background thread, starts live mode and calls isSupportPT for each channel
 * before announcing the update. active switches clients only when the mode changes, while pause,
 * step and speed act on the playback client through shared position fields that onReceiveData
 * updates from each video frame header. A successful live start launches a timer that polls the
 * recording mode.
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
import com.torrorel.model.sources.dnr.dlink.Appro322L_Controller;
import com.torrorel.model.sources.dnr.dlink.Appro322L_LiveClient;
import com.torrorel.model.sources.dnr.dlink.Appro322L_PlaybackClient;
import com.torrorel.model.sources.dnr.dlink.ApproClientDefines;
import com.torrorel.model.sources.dnr.dlink.ApproStreamAudioHeader;
import com.torrorel.model.sources.dnr.dlink.ApproStreamVideoHeader;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Timer;
import java.util.TimerTask;

/**
 * The constructor registers this object as listener on each source it creates, so status and data
 * callbacks from all of them land here.
 */
public class Appro322LDevice extends Device implements IStreamSourceListener {

	/**
	 * sync creates this many channels with IDs "1".."16", while stream headers address them by
	 * 0-based list index.
	 */
	private static final int num_of_channel = 16;

	/**
	 * Host, port and credentials are not set here; sync fills them in later through setHostInfo.
	 */
	public Appro322LDevice() {
		_VideoStream = new Appro322L_LiveClient();
		_VideoStream.setListenr(this);
		_ControlStream = new Appro322L_Controller();
		_ControlStream.setListenr(this);
		_PlaybackStream = new Appro322L_PlaybackClient();
		_PlaybackStream.setListenr(this);
		_Channels = new ArrayList<Channel>();
	}

	@Override
	public boolean isSupportMediaControl() {
		return true;
	}

	public PlayMode getPlayMode() {
		// Returns the mode last applied by active; it is Unknown after construction or reset.
		return _lastPlayMode;
	}

	private boolean _isActivated = false;

	private StreamSource _AudioStream; // live audio stream
	private StreamSource _VideoStream;
	private StreamSource _ControlStream;
	private StreamSource _PlaybackStream;

	/**
	 * Set true only by mediaPlayRequestStatus on a successful playback start; reset, a switch into
	 * Playback and failed starts clear it.
	 */
	private boolean _isPlaying = false;
	private boolean _isPaused = false;
	/**
	 * Header time of the first time-stamped frame since the last reset or switch into Playback; 0
	 * means not yet captured.
	 */
	private long _startPlaybackTime = 0;
	private long _lastPlaybackTime = 0;
	/**
	 * Offset of the latest frame from _startPlaybackTime. For example, start 1000 and latest 1007
	 * give 7, so stepNext seeks to 8.
	 */
	private int _currPlaybackTime = 0;
	private PlayMode _lastPlayMode = PlayMode.Unknown;
	private Timer _timer = null;
	/**
	 * A cancelled Timer or TimerTask cannot be scheduled again, so both fields are nulled on stop
	 * and rebuilt on start.
	 */
	private CheckRecordingModeTask _checkTask = null;

	// 重置check recording모드 태스크
	private void stopCheckingTask() {
		// Timer.cancel discards every task still scheduled on it.
		if (_timer != null) {
			_timer.cancel();
			_timer = null;
		}

		if (_checkTask != null) {
			_checkTask.cancel();
			_checkTask = null;
		}
	}
	
	// 체크 시작
	private void startCheckingTask() {
		// Only creates the objects; the caller does the scheduling, as mediaPlayRequestStatus does
		// right after.
		if (_timer == null)
			_timer = new Timer();
		
		if (_checkTask == null)
			_checkTask = new CheckRecordingModeTask();
	}

	private void setHostInfo() {

		String _userName = null;
		String _password = "";

		String[] parsedURL = getConnectionString().replace("http://", "").split(
				"@");

		// With no '@' the user stays null, and later becomes an empty string with an empty
		// password.
		if (parsedURL.length > 1) {
			_userName = "";
			for (int i = 0; i < parsedURL.length - 1; i++) {
				if (_userName == "") {
					_userName = _userName + parsedURL[i];
				} else {
					_userName = _userName + "@" + parsedURL[i];
				}
			}
		}

		// Removing the user part and its '@' leaves only host or host:port.
		String connectionStr = getConnectionString().replace("http://", "");
		if (_userName != null) {
			connectionStr = connectionStr.replace(_userName + "@", "");
		}

		// userName:password in _userName. 
		// ip:port in _host.
		if( _userName != null )
		{
			String[] userInfo = _userName.split(":");
			
			// A password is taken only when the user part splits into exactly two pieces. For
			// example, "a:b:c" leaves the password empty and the user "a".
			if( userInfo.length == 2 )
				_password = userInfo[1];
			
			_userName = userInfo[0];
		}
		else
		{
			_userName = "";
		}
		
		// The port defaults to 80 and is parsed only when the host splits into exactly two pieces;
		// Integer.valueOf throws NumberFormatException on a non-numeric port.
		int _port = 80;
		
		String[] hoststr = connectionStr.split(":");
		
		if (hoststr.length == 2) {
			_port = Integer.valueOf(hoststr[1]);
		}

		// set controller data.
		_ControlStream._userName = _userName;
		_ControlStream._password = _password;
		_ControlStream._host = hoststr[0];
		_ControlStream._port = _port;

		// set recorded controller data.
		_PlaybackStream._userName = _userName;
		_PlaybackStream._password = _password;
		_PlaybackStream._host = hoststr[0];
		_PlaybackStream._port = _port;

		// set live stream data.
		_VideoStream._userName = _userName;
		_VideoStream._password = _password;
		_VideoStream._host = hoststr[0];
		_VideoStream._port = _port;
	}
	
	@Override
	public BitArrayBufferEx getRecordedDays(int channelNO, int year, int month) {
		// Delegates to the playback client, which holds the endpoint set by sync.
		return ((Appro322L_PlaybackClient) _PlaybackStream).getRecordedDays(channelNO, year, month);
	}

	@Override
	public BitArrayBufferEx getRecordedMins(int channelNO, int year, int month, int day) {
		return ((Appro322L_PlaybackClient) _PlaybackStream).getRecordedMins(channelNO, year, month, day);
	}

	private List<Channel> _Channels;

	@Override
	public List<Channel> getChannels() {
		// Returns the live list itself, which sync clears and refills on a background thread.
		return _Channels;
	}

	/**
	 * setHostInfo runs on the caller's thread, so every source has its endpoint before the
	 * background thread builds channels and starts live mode.
	 */
	@Override
	public void sync() {		
		// 호스트 정보 레코기에 전달
		setHostInfo();
		
		// 채널 동기화
		Thread _thread = new Thread(new Runnable() {
			@Override
			public void run() {
				// Clearing first makes a repeated sync rebuild the list rather than append to it.
				_Channels.clear();
				// create 16 channels by default
				for (int i = 1; i <= num_of_channel; i++) {
					Appro322LChannel ch = new Appro322LChannel();
					// The ID is 1-based text, so channel ID "n" sits at list index n-1.
					ch.setChannelID("" + i);
					ch.setName("CH" + i);
					ch.setDevice(Appro322LDevice.this);
					ch.setConnectionString(getConnectionString());					
					ch.setVideoSource(_VideoStream);
					ch.setAudioSource(_AudioStream);
					ch.setControlSource(_ControlStream);
					ch.setPlaybackSource(_PlaybackStream);
					ch.active();
					_Channels.add(ch);					
				}
				
				// Live streaming starts only after the list holds all 16 channels, which keeps the
				// _Channels.get lookups in onReceiveData in range.
				active();
				
				// Indexes here are 0-based (0..15), and the return values are not used.
				for (int i = 0; i < num_of_channel; i++) {
					((Appro322L_Controller) _ControlStream).isSupportPT(i);
				}
				
				notifyChannelListUpdated();
			}
		});
		_thread.start();
	}

	@Override
	public void destory() {
		reset();
		stopCheckingTask();

		// 채널 배열에서 제거
		List<Channel> channels = getChannels();
		for (Channel ch : channels) {
			ch.destory();
		}
	}

	// 활성화
	@Override
	public void active(PlayMode mode, int ChannelNumber, String startTime,
			String endTime) {
		// A call with the mode already in effect does nothing. To change the playback range while
		// in Playback, call reset or switch to Live first.
		if (mode != _lastPlayMode) {
			if (mode == PlayMode.Live) {
				// playback clinet 정지
				((Appro322L_PlaybackClient) _PlaybackStream).stopStream();
				// live 발송
				((Appro322L_LiveClient)_VideoStream).startStream();

			} else if (mode == PlayMode.Playback) {
				// live client 정지
				((Appro322L_LiveClient)_VideoStream).stopStream();
				// Clearing the position makes the next time-stamped frame the new origin;
				// _isPlaying waits for the playback success status.
				_startPlaybackTime = 0;
				_lastPlaybackTime = 0;
				_isPaused = false;
				_isPlaying = false;
				// playback client 발송
				((Appro322L_PlaybackClient) _PlaybackStream).startStream(
						ChannelNumber, startTime, endTime);
			}
			// A mode other than Live or Playback is still stored as the last mode, without
			// touching either client.
			_lastPlayMode = mode;
		}
	}

	@Override
	public void stop(int chNumber) {
	}

	// default
	@Override
	public void active() {
		// For live mode the channel number and time range are not used.
		active(PlayMode.Live, 0, null, null);
	}

	@Override
	public void reset() {
		((Appro322L_PlaybackClient) _PlaybackStream).stopStream();
		((Appro322L_LiveClient)_VideoStream).stopStream();
		_startPlaybackTime = 0;
		_lastPlaybackTime = 0;
		_isPaused = false;
		_isPlaying = false;
		// With the mode Unknown, the next active call acts for Live or Playback whatever the
		// previous mode was.
		_lastPlayMode = PlayMode.Unknown;
	}

	@Override
	public void pause(boolean pauseOrResume, int chNumber) {
		// Ignored until playback has reported success, and always ignored in Live; the listener
		// hears of a pause or resume only after the client is told.
		if (_isPlaying && _lastPlayMode != PlayMode.Live) {
			if (pauseOrResume) {
				_isPaused = true;

				((Appro322L_PlaybackClient) _PlaybackStream).doPause();
				if( _listener != null )
					_listener.onPlaybackPause(chNumber);
			} else {
				_isPaused = false;
				((Appro322L_PlaybackClient) _PlaybackStream).doPlay();
				if( _listener != null )
					_listener.onPlaybackPlay(chNumber);
			}
		}
	}

	@Override
	public void stepPrev(int chNumber) {
		// Runs on its own thread because it may pause the client and then seek.
		if (_isPlaying) {
			// 쓰레드 사용
			final int ch = chNumber;
			new Thread(new Runnable() {
				@Override
				public void run() {
					// 정지 상태에서의 step 클릭의 경우, 정지 시키고 프레임 이동
					if (!_isPaused)
						pause(true, ch);

					// The reported time is one below the last absolute header time, but the seek
					// target is one below the offset. For example, start 1000 and last 1007 give
					// onPlaybackStepPrev(ch, 1006) and gotoTime(6).
					long time = _lastPlaybackTime - 1;
					((Appro322L_PlaybackClient) _PlaybackStream)
							.gotoTime(_currPlaybackTime - 1);
					if( _listener != null )
						_listener.onPlaybackStepPrev(ch, time);
				}
			}).start();
		}
	}

	@Override
	public void stepNext(int chNumber) {
		if (_isPlaying) {
			// 쓰레드 사용
			final int ch = chNumber;
			new Thread(new Runnable() {
				@Override
				public void run() {
					// 정지 상태에서의 step 클릭의 경우, 정지 시키고 프레임 이동
					if (!_isPaused)
						pause(true, ch);

					// Mirrors stepPrev: last 1007 reports 1008 and seeks to offset 8. Neither
					// position field changes here; they move only when a new frame arrives.
					long time = _lastPlaybackTime + 1;
					((Appro322L_PlaybackClient) _PlaybackStream)
							.gotoTime(_currPlaybackTime + 1);
					if( _listener != null )
						_listener.onPlaybackStepNext(ch, time);
				}
			}).start();
		}
	}

	@Override
	public void speed(final ApproClientDefines.PlaySpeedRate rate, int chNumber) {
		// Ignored in Live. Otherwise the listener always receives a rate, UnknownSpeedRate when
		// nothing was applied.
		if (_lastPlayMode != PlayMode.Live) {
			// 쓰레드 사용
			final int ch = chNumber;
			final ApproClientDefines.PlaySpeedRate lastRate = rate;
			new Thread(new Runnable() {
				// Stays UnknownSpeedRate when the device reply matches no enum value.
				ApproClientDefines.PlaySpeedRate newSpeed = ApproClientDefines.PlaySpeedRate.UnknownSpeedRate;
				@Override
				public void run() {
					// only forward speeds of 1x and above are sent to the device
					switch (lastRate.getEventID()) 
					{
						case -32000 :
						case -16000 :
						case -8000 :
						case -4000 :
						case -2000 :
						case -1000 :
						case -500 :
						case -250 :
						case 250 :
						case 500 :
							newSpeed = ApproClientDefines.PlaySpeedRate.UnknownSpeedRate;
							break;	
						case 1000 :
						case 2000 :
						case 4000 :
						case 8000 :
						case 16000 :
						case 32000 :
							// The reply, not the request, picks the reported rate. The loop picks
							// the value whose event ID equals the reply, so a request of 2000
							// answered with 1000 reports the 1000 rate.
							int event = ((Appro322L_PlaybackClient) _PlaybackStream)
									.playSpeed(lastRate.getEventID());
							for (ApproClientDefines.PlaySpeedRate speedRate : ApproClientDefines.PlaySpeedRate.values())
								if (speedRate.getEventID() == event)
									newSpeed = speedRate;
							break;
						default :
							newSpeed = ApproClientDefines.PlaySpeedRate.UnknownSpeedRate;
							break;
					}

					if( _listener != null )
						_listener.onPlaybackSpeed(ch, newSpeed);
				}
			}).start();
		}
	}
	
	// Recording Mode 를 체크하는 task
	public class CheckRecordingModeTask extends TimerTask {
		@Override
		public void run() {			
			// The device is not queried at all without a listener. Only channel 0 is checked and
			// reported, and any other returned mode produces no callback.
			if( _listener != null )
			{
				ApproClientDefines.ApproDeviceRecordingMode recordingMode = ((Appro322L_PlaybackClient)_PlaybackStream).doCheckRecordingMode( 0 );
				
				if( recordingMode == ApproClientDefines.ApproDeviceRecordingMode.RM_Off )
					_listener.onRecordOff(0);
				else if( recordingMode == ApproClientDefines.ApproDeviceRecordingMode.RM_Always )
					_listener.onRecAlways(0);
				else if( recordingMode == ApproClientDefines.ApproDeviceRecordingMode.RM_Schedule )
					_listener.onRecSchedule(0);
				else if( recordingMode == ApproClientDefines.ApproDeviceRecordingMode.RM_Motion )
					_listener.onRecMotion(0);				
			}
		}
	}
	
	// 시작
	@Override
	public void mediaPlayRequestStatus(int channelNumber, String startTimeSec, String endTimeSec, ApproClientDefines.ApproMediaPlayStatus errorCode) {
		// Maps each start status to flags and listener calls; statuses not listed here are
		// ignored.
		if( errorCode == ApproClientDefines.ApproMediaPlayStatus.Status_Live_Success_And_Start )
		{
			// Scheduling an already scheduled TimerTask throws IllegalStateException, so a
			// repeated live success first discards the old timer and task.
			stopCheckingTask();
			// Check recording mode in each 5 seconds
			startCheckingTask();
			// The first check runs after 100 ms, then every 5000 ms at a fixed rate.
			_timer.scheduleAtFixedRate( _checkTask, 100, 5000 );
		}
		else if(errorCode == ApproClientDefines.ApproMediaPlayStatus.Status_Live_Start_Failed_By_Connection_Error) {
			if( _listener != null )
				_listener.onLiveStartPlayFail(channelNumber, ApproClientDefines.DeviceConnectorError.DeviceConnectorError_Connection_Error);
		}
		else if(errorCode == ApproClientDefines.ApproMediaPlayStatus.Status_Live_Get_ID_Failed) {
			// Failing to get an ID is reported as too many users; the playback branch below does
			// the same.
			if( _listener != null )
				_listener.onLiveStartPlayFail(channelNumber, ApproClientDefines.DeviceConnectorError.DeviceConnectorError_Too_Many_Users);
		}
		else if(errorCode == ApproClientDefines.ApproMediaPlayStatus.Status_Playback_Success_And_Start) {
			// Only this status enables pause and stepping.
			_isPlaying = true;
			if( _listener != null )
				_listener.onPlaybackStartPlay(channelNumber, startTimeSec, endTimeSec);
		}
		else if(errorCode == ApproClientDefines.ApproMediaPlayStatus.Status_Playback_Start_Failed_By_Connection_Error) {
			_isPlaying = false;
			if( _listener != null )
				_listener.onPlaybackStartPlayFail(channelNumber, ApproClientDefines.DeviceConnectorError.DeviceConnectorError_Connection_Error);
		}
		else if(errorCode == ApproClientDefines.ApproMediaPlayStatus.Status_Playback_Get_ID_Failed) {
			_isPlaying = false;
			if( _listener != null )
				_listener.onPlaybackStartPlayFail(channelNumber, ApproClientDefines.DeviceConnectorError.DeviceConnectorError_Too_Many_Users);
		}
		else if(errorCode == ApproClientDefines.ApproMediaPlayStatus.Status_Playback_No_Data) {
			_isPlaying = false;
			if( _listener != null )
				_listener.onPlaybackStartPlayFail(channelNumber, ApproClientDefines.DeviceConnectorError.DeviceConnectorError_No_Data);
		}
	}

	// stream Listener
	@Override
	public void onReceiveVideoData(byte[] data, int channel, int mediaType) {
		// none
	}
	
	// stream Listener
	@Override
	public void onReceiveData(byte[] data, byte[] header, boolean audioMode) {
		// The header bytes are parsed as an audio or a video header depending on audioMode.
		if( audioMode )
		{
			VideoDecoder.AudioType audioType = VideoDecoder.AudioType.AudioTypeUnknown;
			ApproStreamAudioHeader parsedHeader = new ApproStreamAudioHeader();
			parsedHeader.setHeader(header);
			
			// audio type.
			switch( (int)parsedHeader.lCodingType )
			{
			case ApproStreamAudioHeader._AUDIOFMT_G711u :
				audioType = VideoDecoder.AudioType.AudioTypeG711u;
				break;
			case ApproStreamAudioHeader._AUDIOFMT_G711a :
				audioType = VideoDecoder.AudioType.AudioTypeG711a;
				break;
			case ApproStreamAudioHeader._AUDIOFMT_G726 :
				audioType = VideoDecoder.AudioType.AudioTypeg726;
				break;
			case ApproStreamAudioHeader._AUDIOFMT_AAC :
				audioType = VideoDecoder.AudioType.AudioTypeAAC;
				break;
			case ApproStreamAudioHeader._AUDIOFMT_AMR :
				audioType = VideoDecoder.AudioType.AudioTypeAMR;
				break;
			case ApproStreamAudioHeader._AUDIOFMT_PCM :
				audioType = VideoDecoder.AudioType.AudioTypePCM;
				break;
			default :
				// An unknown coding type drops the packet before any channel lookup.
				return;
			}
			
			// sDevID carries one bit per channel: value 2^n maps to index n, so 8 maps to 3. Any
			// other value leaves channelId at 0, and the data goes to the first channel.
			int channelId = 0;
			// check channel number.
			switch( parsedHeader.sDevID )
			{
			case 1 :
				channelId = 0;
				break;
			case 2 :
				channelId = 1;
				break;
			case 4 :
				channelId = 2;
				break;
			case 8 :
				channelId = 3;
				break;
			case 16 :
				channelId = 4;
				break;
			case 32 :
				channelId = 5;
				break;
			case 64 :
				channelId = 6;
				break;
			case 128 :
				channelId = 7;
				break;
			case 256 :
				channelId = 8;
				break;
			case 512 :
				channelId = 9;
				break;
			case 1024 :
				channelId = 10;
				break;
			case 2048 :
				channelId = 11;
				break;
			case 4096 :
				channelId = 12;
				break;
			case 8192 :
				channelId = 13;
				break;
			case 16384 :
				channelId = 14;
				break;
			case 32768 :
				channelId = 15;
				break;
			}
			
			((Appro322LChannel)_Channels.get( channelId )).onReceiveAudioData(data, audioType, (int)parsedHeader.lSampleRate, (int)parsedHeader.lSampleBits, parsedHeader.sChannel);
			
			// Logged after delivery, once per audio packet.
			LogEx.i("", String.format(Locale.US, "onReceiveAudioData( %s ) - audioType:%s, Rate:%d, Bits:%d, Channel:%d", 
											channelId, audioType.toString(), 
											parsedHeader.lSampleRate, parsedHeader.lSampleBits, parsedHeader.sChannel));
		}
		else // if( audioMode )
		{
			VideoDecoder.VideoType videoType = VideoDecoder.VideoType.VideoTypeUnknown;
			ApproStreamVideoHeader parsedHeader = new ApproStreamVideoHeader();
			parsedHeader.setHeader(header);
			
			// check codecs.
			switch( (int)parsedHeader.lCodingType )
			{
			case ApproStreamVideoHeader._VIDEOFMT_MPEG4I :
			case ApproStreamVideoHeader._VIDEOFMT_MPEG4P :
			case ApproStreamVideoHeader._VIDEOFMT_MPEG4B :
				videoType = VideoDecoder.VideoType.VideoTypeMPEG4;
				break;

			case ApproStreamVideoHeader._VIDEOFMT_H264I :
			case ApproStreamVideoHeader._VIDEOFMT_H264P :
				videoType = VideoDecoder.VideoType.VideoTypeH264;
				break;
				
			case ApproStreamVideoHeader._VIDEOFMT_JPEG :
				videoType = VideoDecoder.VideoType.VideoTypeMJPEG;
				break;
			default :
				// Unsupported video codecs are dropped without any time tracking.
				return;
			}
			
			// Uses the same one-bit-per-channel mapping as the audio branch.
			int channelId = 0;
			// check channel number.
			switch( parsedHeader.sDevID )
			{
			case 1 :
				channelId = 0;
				break;
			case 2 :
				channelId = 1;
				break;
			case 4 :
				channelId = 2;
				break;
			case 8 :
				channelId = 3;
				break;
			case 16 :
				channelId = 4;
				break;
			case 32 :
				channelId = 5;
				break;
			case 64 :
				channelId = 6;
				break;
			case 128 :
				channelId = 7;
				break;
			case 256 :
				channelId = 8;
				break;
			case 512 :
				channelId = 9;
				break;
			case 1024 :
				channelId = 10;
				break;
			case 2048 :
				channelId = 11;
				break;
			case 4096 :
				channelId = 12;
				break;
			case 8192 :
				channelId = 13;
				break;
			case 16384 :
				channelId = 14;
				break;
			case 32768 :
				channelId = 15;
				break;
			}
				
			// play speed 가 0이면.
			if( parsedHeader.lPlaySpeed == 0 )
			{
				// A zero play speed ends playback: the client stops and the listener is told. In
				// Live mode such a frame is just dropped.
				if( _lastPlayMode == PlayMode.Playback )
				{
					((Appro322L_PlaybackClient) _PlaybackStream).stopStream();
					if( _listener != null )
						_listener.onPlaybackStop(channelId);
				}
			}
			// only frames with a width and height are handled.
			else if( parsedHeader.sWidth != 0 && parsedHeader.sHeight != 0 )
			{
				// Time tracking does not check the play mode, so live frames update it too; frames
				// with lTimeSec 0 skip it but are still delivered.
				if( parsedHeader.lTimeSec != 0 )
				{
					// time code is reported on the frame's channel
					int timeCodeChannel = channelId;
					
					if( _startPlaybackTime == 0 )
					{
						_startPlaybackTime = parsedHeader.lTimeSec;
					}
					
					// The callback fires only when the header time changes. For example, origin
					// 1000 and frames at 1003, 1003, 1004 give the time codes 3 and 4.
					if( _lastPlaybackTime != parsedHeader.lTimeSec )
					{
						_lastPlaybackTime = parsedHeader.lTimeSec;
						if( _listener != null )
							_listener.onTimeCode(timeCodeChannel, _lastPlaybackTime - _startPlaybackTime);
						_currPlaybackTime = (int)( _lastPlaybackTime - _startPlaybackTime );
					}
				}
				
				if( _Channels.get(channelId) != null )
					((Appro322LChannel)_Channels.get( channelId )).onReceiveVideoData(data, videoType);
			}
		}
	}
	
	// stream Listener
	@Override
	public void onFinish() {
		return;
	}
	
	// stream Listener
	@Override
	public void onReceiveSegment(Bitmap frame) {
		return;
	}

	// stream Listener
	@Override
	public void onError() {
		return;
	}

	// stream Listener
	@Override
	public void onRetry() {
		
	}
}
