/*
 * Base for one camera channel. The constructor asks the subclass for up to four stream sources
 * (video, audio, control and playback) and registers itself as each one's listener. After that it
 * drives them only through onStatusChanged. Each change to the active flag, the viewer list or the
 * focus list works out a status and connects or disconnects sources to match, so video runs while
 * watched and audio runs only while also focused. Frames from a source become the current frame
 * and are pushed to the viewers, and a source error restarts video after a pause. Subclasses still
 * supply the remaining listener callbacks.
 */
package com.torrorel.model;

import android.graphics.Bitmap;

import com.jalsalor.media.AACDecoder;
import com.jalsalor.utils.LogEx;
import com.torrorel.model.sources.dnr.dynacolor.Dynacolor2060LiveVideoHttpStreamSource;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

public abstract class Channel implements IStreamSourceListener {
	
	private final static String TAG = "Channel";
	
	private String _ChannelID;
	private String _Name;
	private String _ConnectionString;
	private String _ConfigString;
	public boolean _isConn = false;
	private boolean _isActive = false;
	/**
	 * Viewers told of each new frame; add, remove, clear and frame delivery all synchronize on the
	 * list itself.
	 */
	public List<IChannelViewer> _channelViewers;
	/**
	 * Viewers holding focus; while the channel is active and watched, a non-empty list also
	 * connects the audio stream.
	 */
	public List<IChannelViewer> _focusViewers;
	protected Bitmap _CurrentFrame;
	
	protected Device _Device;
	
	protected AudioPlayer _audioPlayer = null;
	
	protected short[] _audioTempBuff = null;
	protected byte[] _audioTempByteBuff = null;
	
	protected short[] _audioSizeQueue = null;
    /**
     * Per-channel sound flag written and read by Device.setSoundOn, setAllSoundOn and isSoundOn;
     * nothing here reads it.
     */
    protected boolean _playAudio = false;

	public String getChannelID() {return _ChannelID;}
	public void setChannelID(String value){_ChannelID = value;}
	
	public String getName() { return _Name;}
	public void setName(String value) {_Name = value;}
	
	public String getConnectionString() {return _ConnectionString;}
	public void setConnectionString(String value) {_ConnectionString = value;}
	
	public String getConfigString() { return _ConfigString;}
	public void setConfigString(String value) {_ConfigString = value;}
	
	public Device getDevice() {return _Device;}
	public void setDevice(Device value) {_Device = value;}
	
	public boolean capableOf(String key) { return false;}
	public Object stateOf(String key) { return null;}
	public HashMap<String, String[]> availableCommands() { return null;}
	
	/**
	 * The guard turns repeat calls into no-ops, so the streams are reconsidered only on a real
	 * transition.
	 */
	public void active() {
		if(!_isActive)
		{
			AACDecoder.init();
			_isActive = true;
			onStatusChanged();
		}
	}
	public void deactive() {
		if (_isActive) {
			_isActive = false;
			onStatusChanged();
		}
	}
	public boolean isActive() { return _isActive; }
	
	/**
	 * Deactivating first drives onStatusChanged into the inactive branch, which disconnects every
	 * source; the lists are then cleared without another status change.
	 */
	public void destory() {
		deactive();
		synchronized (_focusViewers) {
			_focusViewers.clear();
		}
		synchronized (_channelViewers) {
			_channelViewers.clear();
		}
		_CurrentFrame = null;
	}
	
	public void sync() { }
	
	/**
	 * A viewer already focused is ignored and triggers no status change; the status update runs
	 * outside the lock.
	 */
	public void focus(IChannelViewer viewer) {
		synchronized (_focusViewers) {
			if (_focusViewers.contains(viewer)) return;
			_focusViewers.add(viewer);
		}
		onStatusChanged();
	}
	
	public void blur(IChannelViewer viewer) {
		synchronized (_focusViewers) {
			if (!_focusViewers.contains(viewer)) return;
			_focusViewers.remove(viewer);
		}
		onStatusChanged();
	}
	
	public void clearFocus() {
		synchronized (_focusViewers) {
			_focusViewers.clear();
		}
		onStatusChanged();
	}
	
	public void addViewer(IChannelViewer viewer) {
		synchronized (_channelViewers) {
			if (_channelViewers.contains(viewer))
				return;
			_channelViewers.add(viewer);
		}
		onStatusChanged();
	}
	
	public void removeViewer(IChannelViewer viewer) {
		synchronized (_channelViewers) {
			if (!_channelViewers.contains(viewer))
				return;
			_channelViewers.remove(viewer);
		}
		onStatusChanged();
	}
	
	public void removeAllViewer() {
		synchronized (_channelViewers) {
			_channelViewers.clear();
		}
		onStatusChanged();
	}
	
	/**
	 * Returns the stored bitmap itself, or null when none has arrived or it has been recycled.
	 */
	public Bitmap snapshot() {
		return (_CurrentFrame != null && _CurrentFrame.isRecycled() == false) ? _CurrentFrame : null;
	}
	
	public void relativePTZ(double pan, double titlt, double zoom) {}
	
	public void absolutePTZ(double pan, double titlt, double zoom) {}
	
	public void seek(long time) {}
	
	public void executeCommand(String command, String param) { }
	
	/**
	 * Any of these is null when the subclass prepares no such source, so each use here checks
	 * first.
	 */
	public StreamSource _VideoStream, _AudioStream, _ControlStream, _PlaybackStream;
	
	/**
	 * The prepare methods run here, before the subclass constructor body and its field
	 * initializers, so they cannot rely on subclass state; the viewer lists do not exist yet
	 * either.
	 */
	public Channel() {
		_VideoStream = prepareVideoSource();
		if(_VideoStream != null)
			_VideoStream.setListenr(this);
		_AudioStream = prepareAudioSource();
		if(_AudioStream != null)
			_AudioStream.setListenr(this);
		_ControlStream = prepareControlSource();
		if(_ControlStream != null)
			_ControlStream.setListenr(this);
		_PlaybackStream = preparePlaybackSource();
		if(_PlaybackStream != null)
			_PlaybackStream.setListenr(this);

		_channelViewers = new ArrayList<IChannelViewer>();
		_focusViewers = new ArrayList<IChannelViewer>();
		 

        AACDecoder.init();
	}

	// 0: inactive, 1: active without viewers, 2: viewed, 3: viewed and focused
	protected void onStatusChanged() {
		// Example: active with two viewers and no focus gives id 2, so video connects while
		// playback, audio and control disconnect; inactive always gives 0, which falls to default.
		int viewerCnt = _channelViewers.size();
		int focusCnt = _focusViewers.size();
		
		int id = 0;
		if (_isActive) {
			if(viewerCnt > 0)
			{
				if(focusCnt > 0)
					id = 3;
				else id = 2;
			}else
				id = 1;
		}			
		switch(id)
		{
		case -1:
			break;
		// Active but unwatched: every stream is disconnected, but the Dynacolor2060 session is
		// left alone. The inactive branch below tears that session down once no channel of the
		// device is active.
		case 1:				
			if(_VideoStream != null)
				_VideoStream.disconnect();
			if(_PlaybackStream != null)
				_PlaybackStream.disconnect();
			if(_AudioStream != null)
				_AudioStream.disconnect();
			if(_ControlStream != null)
				_ControlStream.disconnect();
			break;
		// A change that lands here again, such as adding a second viewer, calls connect on the
		// video source once more.
		case 2:
			if(_VideoStream != null)
				_VideoStream.connect();
			// Playback and control are disconnected in every branch; nothing in this method
			// connects them.
			if(_PlaybackStream != null)
				_PlaybackStream.disconnect();
			if(_AudioStream != null)
				_AudioStream.disconnect();
			if(_ControlStream != null)
				_ControlStream.disconnect();
			break;
		case 3:
			if(_VideoStream != null)
				_VideoStream.connect();
			if(_PlaybackStream != null)
				_PlaybackStream.disconnect();
			if(_AudioStream != null)
				_AudioStream.connect();
			if(_ControlStream != null)
				_ControlStream.disconnect();
			break;
		default:
			if(_VideoStream != null)
				_VideoStream.disconnect();
			if(_PlaybackStream != null)
				_PlaybackStream.disconnect();
			if(_AudioStream != null)
				_AudioStream.disconnect();
			if(_ControlStream != null)
				_ControlStream.disconnect();
			if(_VideoStream instanceof Dynacolor2060LiveVideoHttpStreamSource)
			{
				Dynacolor2060LiveVideoHttpStreamSource videoSource = (Dynacolor2060LiveVideoHttpStreamSource)_VideoStream;
				videoSource.DisconnectDNR2060();
			}
			if(_PlaybackStream instanceof Dynacolor2060LiveVideoHttpStreamSource)
			{
				Dynacolor2060LiveVideoHttpStreamSource playbackSource = (Dynacolor2060LiveVideoHttpStreamSource)_PlaybackStream;
				playbackSource.DisconnectDNR2060();
			}
			break;
		}
	}
	
	/**
	 * Invoked through Device.setRecordingAuto for the channel at a given list position.
	 */
	protected abstract void setRecordingAuto();
	
	protected abstract StreamSource prepareVideoSource();
	
	protected abstract StreamSource prepareControlSource();
	
	protected abstract StreamSource prepareAudioSource();
	
	protected abstract StreamSource preparePlaybackSource();
	
    @Override
	public void onReceiveSegment(Bitmap frame) {
		// A null frame, or any frame while inactive, is dropped and leaves the current frame
		// unchanged.
		if (!_isActive || frame == null)
			return;
			
		_CurrentFrame = frame;
		// Callbacks run on the source's thread while the list lock is held, so onFrameUpdate must
		// not add or remove viewers.
		synchronized (_channelViewers) {
			for(IChannelViewer viewer: _channelViewers){
				viewer.onFrameUpdate(this);
			}
		}
	}

	@Override
	public void onError() {
		// Only the video source is restarted; audio, control and playback are left as they are.
		if (_VideoStream == null)
			return;
		LogEx.i(TAG,"onError happens, trying to reconnect...!!");

		_VideoStream.disconnect();
		// A source calls this from its own thread, which its disconnect has just interrupted; the
		// pause must still last.
		Thread.interrupted();
		
		try {
			// Blocks the calling thread for ten seconds; an interrupt cuts the pause short and the
			// reconnect happens at once.
			Thread.sleep(10000);
		} catch (InterruptedException e) {
			e.printStackTrace();
		}
		_VideoStream.connect();
	}

	@Override
	public void onRetry() {
		
	}

	@Override
	public void onFinish() {
		LogEx.i(TAG,"onFinish happens...!!");
	}

}
