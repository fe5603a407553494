/*
 * Base for a device that exposes a list of channels, recorded-time lookups, live and playback
 * control, and a set of monitors. The per-channel helpers address a channel by its zero-based
 * position in getChannels and act on it directly. Both notify methods walk a copy of the monitor
 * list.
 */
package com.torrorel.model;

import com.jalsalor.utils.BitArrayBufferEx;
import com.torrorel.model.dnr.dlink.IPlaybackStatusListener;
import com.torrorel.model.sources.dnr.dlink.ApproClientDefines;

import java.util.ArrayList;
import java.util.List;

public abstract class Device {
	
	public enum PlayMode {
		Live,
		Playback,
		Unknown
	}
	
	private String _Type = "";
	private String _Name = "";
	private String _UniqueId = "";
	private String _ConnectionString = "";
	private String _ConfigString = "";
	
	/**
	 * Kept for subclasses to report playback status; set through setPlaybackListener.
	 */
	protected IPlaybackStatusListener _listener = null;//for playback

	public String getType() {return _Type;}
	public void setType(String value) {_Type = value;}
	
	public String getName() {return _Name;}
	public void setName(String value) {_Name = value;}
	
	public String getUniqueId() {return _UniqueId;}
	public void setUniqueId(String value) {_UniqueId = value;}
	
	public String getConnectionString() {return _ConnectionString;}
	public void setConnectionString(String value) {_ConnectionString = value;}
	
	public String getConfigString() {return _ConfigString;}
	public void setConfigString(String value) {_ConfigString = value;}
	
	/**
	 * Defaults to no media control; subclasses that support it override this.
	 */
	public boolean isSupportMediaControl() { return false;}

	public abstract List<Channel> getChannels();
	
	public abstract BitArrayBufferEx getRecordedDays(int channelNO, int year, int month);
	
	public abstract BitArrayBufferEx getRecordedMins(int channelNO, int year, int month, int day);
	
	public Device() {
		_Type = "";
		_Name = "";
		_UniqueId = "";
		_ConnectionString = "";
	}
	
	/**
	 * No duplicate or null check; nulls are skipped when notifying.
	 */
	public void addStatusMonitor(DeviceDelegate monitor) {
		_monitors.add(monitor);
	}
	
	public void removeStatusMonitor(DeviceDelegate monitor) {
		_monitors.remove(monitor);
	}
	
	public void notifyChannelListUpdated() {
		// Walking a copy lets a monitor add or remove monitors from its callback without
		// disturbing the loop.
		ArrayList<DeviceDelegate> monitors = (ArrayList<DeviceDelegate>)_monitors.clone();
		for (DeviceDelegate delegate : monitors) {
			if (delegate != null)
				delegate.channelListDidUpdatedFromDevice(this);
		}
		monitors.clear();
	}
	
	public void notifyStatusUpdated() {
		ArrayList<DeviceDelegate> monitors = (ArrayList<DeviceDelegate>)_monitors.clone();
		for (DeviceDelegate delegate : monitors) {
			if (delegate != null)
				delegate.statusDidUpdatedFromDevice(this);
		}
		monitors.clear();
	}
	
	/**
	 * chNumber is a list position, so a value outside 0 to size-1 makes get throw
	 * IndexOutOfBoundsException.
	 */
	public void setRecordingAuto(int chNumber) {
		Channel channel = getChannels().get(chNumber);
		channel.setRecordingAuto();
	}
	
	public abstract void active();
	
	public abstract void destory();
	
	//for playback
	public abstract void active(PlayMode mode, int chNumber, String start, String end);
	
	public abstract void stepPrev(int chNumber);
	
	public abstract void stepNext(int chNumber);
	
	public abstract void speed(ApproClientDefines.PlaySpeedRate rate, int chNumber);
	
	public abstract void pause(boolean pauseOrResume, int chNumber);
	
	public abstract void stop(int chNumber);
	
	public boolean isSoundOn(int chNumber){
		Channel channel = getChannels().get(chNumber);
		return channel._playAudio;
	}
	
	public void setSoundOn(int chNumber, boolean isOn){
		Channel channel = getChannels().get(chNumber);
		channel._playAudio = isOn;
	}
	
	public void setAllSoundOn(boolean isOn){
		for(int i=0; i < getChannels().size(); i++){
			Channel channel = getChannels().get(i);
			channel._playAudio = isOn;
		}
	}
	
	//for playback
	public void setPlaybackListener(IPlaybackStatusListener listener){
		_listener = listener;
	};
	
	//for playback
	public static final String[] _supportedSpeeds = { 
		"1X", "2X", "4X", "8X", "16X", "32X"
	};
	public String[] getSupportedSpeeds() {
		return _supportedSpeeds;
	};
	
	public abstract void sync();
	
	public abstract void reset();
	
	/**
	 * Declared last but initialized before the constructor body runs, so monitors can be added as
	 * soon as a device exists.
	 */
	private ArrayList<DeviceDelegate> _monitors = new ArrayList<DeviceDelegate>();
}
