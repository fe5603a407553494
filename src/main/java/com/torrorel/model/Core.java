/*
 * Process-wide registry of the user's profiles, each pairing a name with a Device. It is created
 * lazily as a singleton and persisted by Java serialization to a private file. A profile's device
 * is transient, so load rebuilds each device from the profile's stored config string through
 * DeviceFactory. A summary device gathers the channels of all profile devices into one list. Its
 * sync refreshes that list, registers the core as each device's monitor and activates the device,
 * and save, load, notifyItemChanged and a device's channel-list update all call it.
 */
package com.torrorel.model;

import android.content.Context;

import com.jalsalor.utils.BitArrayBufferEx;
import com.torrorel.control.CoreDelegate;
import com.torrorel.model.sources.dnr.dlink.ApproClientDefines;
import com.torrorel.service.DeviceFactory;

import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

public class Core implements Serializable, DeviceDelegate {
	
	private static Core _instance;
	private static final long serialVersionUID = 1L;
	private static String fileName = "core.ser";
	
	/**
	 * Not serialized, so the copy read back in load has no delegate list and is used only for its
	 * profiles.
	 */
	private transient ArrayList<CoreDelegate> _delegates;
	private ArrayList<Profile> _profiles;
	
	private transient Profile _SummaryProfile = null;
	private transient Device _SummaryDevice = null;
	
	/**
	 * The summary profile is kept out of _profiles; with no profiles yet, this first sync leaves
	 * the summary empty.
	 */
	private Core() {
		_delegates = new ArrayList<CoreDelegate>();
		_profiles = new ArrayList<Profile>();
		_SummaryProfile = new Profile();
		_SummaryDevice = new SummaryDevice();
		_SummaryProfile.setItem(_SummaryDevice);
		_SummaryDevice.sync();
	}
	
	public static synchronized Core getCoreInstance() {
		if (_instance == null) {
			_instance = new Core();
		}
		
		return _instance;
	}
	
	public void syncSummary() {
		_SummaryDevice.sync();
	}
	
	public void resetSummary() {
		_SummaryDevice.reset();
	}
	
	/**
	 * The summary is not refreshed here; call syncSummary or notifyItemChanged to pick up the new
	 * channels.
	 */
	public void addProfile(Profile profile) {
		_profiles.add(profile);
	}
	
	/**
	 * The removed device is destroyed, but its channels stay in the summary until the next sync.
	 */
	public void removeProfile(Profile profile) {
		_profiles.remove(profile);
		Device device = (Device)profile.getItem();
		if (device != null)
			device.destory();
	}
	
	public ArrayList<Profile> getProfiles() {
		return _profiles;
	}
	
	// A negative index returns the summary profile
	public Profile getProfile(int index) {
		return (index >= 0 && index < _profiles.size()) ?
				_profiles.get(index) :
				(index >= _profiles.size()) ? null : _SummaryProfile;
	}
	
	public int indexOfProfile(Profile profile) {
		return _profiles.indexOf(profile);
	}
	
	public void save(Context context) {
		try
		{
			FileOutputStream fos = context.openFileOutput(fileName, Context.MODE_PRIVATE);
			if (fos == null)
				throw new Exception("Specified file not exist.");
			ObjectOutputStream os = new ObjectOutputStream(fos);
			// The delegate list is transient, so only the profiles are written. A failure is only
			// printed.
			os.writeObject(_instance);	
			os.close();
			_SummaryDevice.sync();
		}catch(Exception e)
		{
			e.printStackTrace();
		}
	}
	
	public void load(Context context){
		try
		{
			FileInputStream fis = context.openFileInput(fileName);
		    ObjectInputStream  is = new ObjectInputStream(fis);
		    // A failure up to here leaves the current profiles untouched, because the old devices
		    // are destroyed only afterwards.
		    Core history =  (Core)is.readObject();
		    List<Profile> profiles = history.getProfiles();
		    for( Profile profile: _profiles){
		    	Device device = (Device)profile.getItem();
		    	if (device != null)
		    		device.destory();
		    }
		    _profiles.clear();
		    DeviceFactory devFactory = new DeviceFactory(null);
		    for( Profile profile: profiles){
	    		// Profiles read back carry no device, so one is built from the stored config;
	    		// setItem then recomputes that config from the new device.
	    		Device device = devFactory.createDevice(profile.getStoredConfigs());
	    		profile.setItem(device);
	    		_profiles.add(profile);
		    }
			is.close();
			_SummaryDevice.sync();
		}catch(Exception e)
		{
			e.printStackTrace();
		}
	}
	
	public void addDelegate(CoreDelegate delegate) {
		_delegates.add(delegate);
	}
	
	public void removeDelegate(CoreDelegate delegate) {
		_delegates.remove(delegate);
	}
	
	/**
	 * The summary is synced before the delegates run so they see the current channel list; null
	 * delegates are skipped.
	 */
	public void notifyItemChanged() {
		_SummaryDevice.sync();
		for(CoreDelegate delegate : _delegates) {
			if (delegate != null)
				delegate.itemDidChanged();
		}
	}
	
	// Collects the channels of all profile devices into one list
	private class SummaryDevice extends Device {
		
		private ArrayList<Channel> _channels;
		
		public SummaryDevice() {
			_channels = new ArrayList<Channel>();
		}

		@Override
		public void sync() {
			// Rebuilds the list in profile order, so summary positions follow the profiles and
			// then each device's channel order.
			_channels.clear();
			for (Profile profile : _profiles) {
				Device device = (Device) profile.getItem();
				if (device != null) {
					device.addStatusMonitor(Core.this);
					List<Channel> chs = device.getChannels();
					for (Channel channel : chs) {
						_channels.add(channel);
					}
					device.active();
				}
			}
		}

		@Override
		public void reset() {
			
		}
		
		@Override
		public List<Channel> getChannels() {
			return _channels;
		}

		@Override
		public BitArrayBufferEx getRecordedDays(int channelNO, int year, int month) {
			return null;
		}

		@Override
		public BitArrayBufferEx getRecordedMins(int channelNO, int year, int month, int day) {
			return null;
		}

		@Override
		public void active() {
		}

		@Override
		public void destory() {
		}

		@Override
		public void active(PlayMode mode, int chNumber, String start, String end) {
			
		}

		@Override
		public void stepPrev(int chNumber) {
			
		}

		@Override
		public void stepNext(int chNumber) {
			
		}

		@Override
		public void speed(ApproClientDefines.PlaySpeedRate rate, int chNumber) {
			
		}

		@Override
		public void pause(boolean pauseOrResume, int chNumber) {
			
		}

		@Override
		public void stop(int chNumber) {
			
		}
	}

	@Override
	public void channelListDidUpdatedFromDevice(Device device) {
		notifyItemChanged();
	}

	/**
	 * Device status changes are ignored; only channel-list changes reach the delegates.
	 */
	@Override
	public void statusDidUpdatedFromDevice(Device device) {
	}
	
	public int idxOfProfileFromSummary(int pos) {
		int idx = 0;
		// Example: profile A has two channels and B has three; pos 3 is B's second channel, so
		// this returns 1 and idxofChannelFromSummary also returns 1. Channels are matched by
		// identity.
		Channel ch = _SummaryDevice.getChannels().get(pos);
		
		for (Profile pro : _profiles) {
			Device dev = (Device) pro.getItem();
			for (Channel c : dev.getChannels()) {
				if (c == ch)
					return idx;
			}
			idx++;
		}
		return -1;
	}
	
	public int idxofChannelFromSummary(int pos) {
		Channel ch =_SummaryDevice.getChannels().get(pos);
		for (Profile pro : _profiles) {
			int idx = 0;
			Device dev = (Device) pro.getItem();
			for (Channel c : dev.getChannels()) {
				if (c == ch)
					return idx;
				++idx;
			}
		}
		return -1; 
	}
}
