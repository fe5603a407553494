/*
 * Controls a network camera channel by turning pan/tilt/zoom moves, named commands and
 * digital-output switches into HTTP GET paths that are sent without waiting for a reply. Two
 * static tables keyed by the device's type string choose either a model-specific path or a PTZ
 * mode. When no table entry matches, the code often sends several alternative paths at once, so
 * the camera acts on whichever path it recognises. The constructor seeds the command sections and
 * the output state; updatePresets and updateCapability later supply the data that
 * availableCommands and capableOf report. All request URLs are built from the base class's
 * connection string.
 */
package com.torrorel.model.ipcam.dlink;

import com.torrorel.model.Channel;
import com.torrorel.model.StreamSource;
import com.torrorel.model.sources.HttpMultipartStreamSource;
import com.torrorel.model.sources.dnr.dlink.ApproClientDefines;
import com.torrorel.service.HTTPRequestHelper;
import com.torrorel.service.HTTPRequestHelperWithAuth;

import java.util.HashMap;
import java.util.Hashtable;
import java.util.Properties;

public class DLinkIPCameraChannel extends Channel {
	/**
	 * These values match the command names that executeCommand sends to ptdc.cgi in its fallback
	 * branches.
	 */
	public static String PARAM_COMMAND_SINGLE_PAN = "single_pan";
	public static String PARAM_COMMAND_SINGLE_PATORL = "single_patrol";
	public static String PARAM_COMMAND_GO_HOME = "go_home";
	
	/**
	 * Each row is {request path, lookup key}. The key is a device type followed by an action
	 * suffix, because executeCommand looks up getDevice().getType() plus "_PATROL_ONCE",
	 * "_PRESET_TOUR_ONCE", "_SWH_DO_ON" or "_SWH_DO_OFF".
	 */
	private static Object[][] _executeCommandMapping = new Object[][] {
		{"/cgi/ptdc.cgi?command=pan_patrol", "DCS-5211L_PATROL_ONCE"},
		{"/cgi/ptdc.cgi?command=pan_patrol", "DCS-5222L_PATROL_ONCE"},
		{"/vb.htm?ipncvisca=6e00000000", "DCS-6616_PATROL_ONCE"},
		{"/vb.htm?ipncvisca=6e00000000", "DCS-6616A1_PATROL_ONCE"},
		{"/vb.htm?ipncvisca=6e00000000", "DCS-6815B1_PATROL_ONCE"},
		{"/vb.htm?ipncvisca=6e00000000", "DCS-6817B1_PATROL_ONCE"},
		{"/vb.htm?ipncvisca=6e00000000", "DCS-6818_PATROL_ONCE"},
		{"/vb.htm?ipncvisca=6e00000000", "DCS-6818B1_PATROL_ONCE"},
		
		{"/cgi/ptdc.cgi?command=user_patrol", "DCS-5211L_PRESET_TOUR_ONCE"},
		{"/cgi/ptdc.cgi?command=user_patrol", "DCS-5222L_PRESET_TOUR_ONCE"},
		{"/vb.htm?ipncvisca=7200000000", "DCS-6616_PRESET_TOUR_ONCE"},
		{"/vb.htm?ipncvisca=7200000000", "DCS-6616A1_PRESET_TOUR_ONCE"},
		{"/vb.htm?ipncvisca=6e00000000", "DCS-6815B1_PRESET_TOUR_ONCE"},
		{"/vb.htm?ipncvisca=6e00000000", "DCS-6817B1_PRESET_TOUR_ONCE"},
		{"/vb.htm?ipncvisca=7200000000", "DCS-6818_PRESET_TOUR_ONCE"},
		{"/vb.htm?ipncvisca=7200000000", "DCS-6818B1_PRESET_TOUR_ONCE"},
		
		{"/config/io.cgi?out1=on", "DCS-7513_SWH_DO_ON"},
		{"/config/io.cgi?out1=off", "DCS-7513_SWH_DO_OFF"},
		
		{"/config/io.cgi?out1=on", "DCS-7513B_SWH_DO_ON"},
		{"/config/io.cgi?out1=off", "DCS-7513B_SWH_DO_OFF"},
		
		{"/config/io.cgi?out1=on", "DCS-6511_SWH_DO_ON"},
		{"/config/io.cgi?out1=on", "DCS-6511_SWH_DO_ON"},
		
		{"/config/io.cgi?out1=off", "DCS-6511B_SWH_DO_OFF"},
		{"/config/io.cgi?out1=off", "DCS-6511B_SWH_DO_OFF"},
		
		{"/config/io.cgi?out1=on", "DCS-6517_SWH_DO_ON"},
		{"/config/io.cgi?out1=off", "DCS-6517_SWH_DO_OFF"},
		
		{"/config/io.cgi?out1=on", "DCS-6517B_SWH_DO_ON"},
		{"/config/io.cgi?out1=off", "DCS-6517B_SWH_DO_OFF"},
		
		{"/config/io.cgi?out1=on", "DCS-7517_SWH_DO_ON"},
		{"/config/io.cgi?out1=off", "DCS-7517_SWH_DO_OFF"},
		
		{"/config/io.cgi?out1=on", "DCS-7517B_SWH_DO_ON"},
		{"/config/io.cgi?out1=off", "DCS-7517B_SWH_DO_OFF"},
		{"/config/io.cgi?out1=on", "DCS-6915_SWH_DO_ON"},
		{"/config/io.cgi?out1=off", "DCS-6915_SWH_DO_OFF"},
		
		{"/config/io.cgi?out1=on", "DCS-3530_SWH_DO_ON"},
		{"/config/io.cgi?out1=off", "DCS-3530_SWH_DO_OFF"},
		
		{"/config/io.cgi?out1=on", "DCS-6517_SWH_DO_ON"},
		{"/config/io.cgi?out1=off", "DCS-6517_SWH_DO_OFF"},
		
		{"/config/io.cgi?out1=on", "DCS-7517_SWH_DO_ON"},
		{"/config/io.cgi?out1=off", "DCS-7517_SWH_DO_OFF"},
		
		{"/config/io.cgi?out1=on", "DCS-4201_SWH_DO_ON"},
		{"/config/io.cgi?out1=off", "DCS-4201_SWH_DO_OFF"},
		
		{"/cgi-bin/camctrl/camctrl.cgi?channel=0&auto=patrol", "DCS-5615_PRESET_TOUR_ONCE"},
		
		{"UNKNOWN", ""},
	};
	
	
	private static Hashtable<String, Object[]> _mapping_execute_Command = new Hashtable<String, Object[]>();
	static{
		for (int i = 0; i < _executeCommandMapping.length; i++) {
			_mapping_execute_Command.put(_executeCommandMapping[i][1].toString(), _executeCommandMapping[i]); 
		}
	}
	
	/**
	 * Maps a device type to the PTZ mode used by relativePTZ. Mode 1 sends one scaled relative
	 * move. Mode 2 sends direction steps and then a move plus a focus request. Mode 3 sends only
	 * that move plus the focus request. Mode -1, like any other value, sends nothing.
	 */
	private static Object[][] _configMapping = new Object[][]{
		{"DCS-6818B1", 1},
		{"DCS-6616", 1},
		{"DCS-6815B1", 1},
		{"DCS-6915", 1},
		{"DCS-5615", 2},
		{"DCS-6513", 3},
		{"UNKNOWN", -1}
	};
	private static Hashtable<String, Object[]> _mapping = new Hashtable<String, Object[]>();
	static {
		for(int i = 0; i < _configMapping.length; i++) {
			_mapping.put(_configMapping[i][0].toString(), _configMapping[i]);
		}
	}
	
	/**
	 * Stays null until updateCapability runs, and while it is null capableOf returns false for
	 * every key.
	 */
	private Properties _capabilities = null;
	/**
	 * Maps a section name to its command names. SECTION_COMMANDS appears only after updatePresets
	 * finds a "presets" property.
	 */
	private HashMap<String, String[]> _availableCommands = null;
	/**
	 * The state here is set locally by executeCommand before the request is sent and is not read
	 * back from the camera; SWH_DO starts as false.
	 */
	private HashMap<String, Object> _liveStates = null;
	
	public DLinkIPCameraChannel(){
		String[] dio = new String[] {
				"SWH_DO"
		};

		String[] swhs = new String[] {
				"CMD_PATROL_ONCE",
				"CMD_PRESET_TOUR_ONCE",
				"CMD_PTZ_RESET"
		};
		
		_availableCommands = new HashMap<String, String[]>();
		_availableCommands.put("SECTION_DIO", dio);
		_availableCommands.put("SECTION_SWITCHS", swhs);
		
		_liveStates = new HashMap<String, Object>();
		_liveStates.put("SWH_DO", false);
	}
	
	private String parsePath(String path) {
		return "http://" + getConnectionString() + path;
	}
	
	@SuppressWarnings("unchecked")
	private void fnSendCommandAsync(String cmd) {
		try{
			new HTTPRequestHelper().executeOnExecutor(HTTPRequestHelper.THREAD_POOL_EXECUTOR,
					new String[] { parsePath(cmd) });
		} catch(Exception ex) {
			ex.printStackTrace();
		}
	}
	
	@SuppressWarnings("unchecked")
	private void fnSendCommandAsyncWithAuth(String cmd) {
		try{
			new HTTPRequestHelperWithAuth().executeOnExecutor(HTTPRequestHelper.THREAD_POOL_EXECUTOR, 
					new String[] { parsePath(cmd) });
		} catch(Exception ex) {
			ex.printStackTrace();
		}
	}
	
	@Override
	public void setConnectionString(String connectionString){
		super.setConnectionString(connectionString);
		String host = connectionString.replace("http://", "");
		_VideoStream.ConnectionString = "http://" + host + "/video/ACVS-H264.cgi?profileid=2"; 
	}
	
	public void updatePresets(Properties presets) {
		// The property is a comma-separated list, so "Door,Gate" gives {"Door", "Gate"}. Each name
		// is later sent as a preset by the final branch of executeCommand. If the key is missing,
		// the previous list is kept.
		if (presets != null && presets.containsKey("presets")) {
			String[] cmds = presets.getProperty("presets").split(",");
			_availableCommands.put("SECTION_COMMANDS", cmds);
		}
	}
	
	public void updateCapability(Properties capabilities){
		_capabilities = capabilities;
	}
	
	@Override
	protected StreamSource prepareVideoSource() {
		// This channel has only a multipart HTTP video source. The control, playback and audio
		// preparers return null.
		return new HttpMultipartStreamSource();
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
	
	@Override
	public boolean capableOf(String key){
		boolean result = false;
		if (_capabilities != null){
			if(key.equalsIgnoreCase("outputs")){
				String output_value = _capabilities.getProperty(key);
				if(output_value != null && !output_value.isEmpty() && Integer.valueOf(output_value) > 0) result = true;
			}
			else if(key.equalsIgnoreCase("pt")) {
				if(!getDevice().getType().equalsIgnoreCase("DCS-3511")){
					String value = _capabilities.getProperty("ptz");
					if(value != null && (value.toLowerCase().contains("p") || value.toLowerCase().contains("t"))) result = true;
				}
			}
			else {
				if(	!getDevice().getType().equals("DCS-7513") && !getDevice().getType().equals("DCS-7513B") &&
					!getDevice().getType().equals("DCS-6511") && !getDevice().getType().equals("DCS-6511B") &&
					!getDevice().getType().equals("DCS-6517") && !getDevice().getType().equals("DCS-6517B") &&
					!getDevice().getType().equals("DCS-7517") && !getDevice().getType().equals("DCS-7517B")
				){
					if(key.equalsIgnoreCase("zoom") && !getDevice().getType().equalsIgnoreCase("DCS-3511") && 
						!getDevice().getType().equalsIgnoreCase("DCS-6511") && !getDevice().getType().equalsIgnoreCase("DCS-6513")){
						String value = _capabilities.getProperty("ptz");
						if(value != null){
							result = value.toLowerCase().contains("z");
						} 
					}
				}
			}
		}
		return result;
	}
	
	@Override
	public Object stateOf(String key) {
		// Returns null for any key other than SWH_DO.
		return _liveStates.get(key);
	}
	
	@Override
	public HashMap<String, String[]> availableCommands() {
		// Returns the live map, so changes made by callers affect this channel.
		return _availableCommands;
	}
	
	@Override
	public void relativePTZ(double pan, double titlt, double zoom){
		// Uses contains rather than equals, so any type string that includes DCS-6818B1 gets an
		// inverted tilt.
		if(getDevice().getType().contains("DCS-6818B1")){
			titlt = -titlt;
		}
		if(_mapping.containsKey(getDevice().getType())){
			Object[] map = _mapping.get(getDevice().getType());
			switch((Integer)map[1]){
				case 1:
					// move to locatoin
					fnSendCommandAsync("/config/ptz_move_rel.cgi?p=" + pan * 100 + "&t=" + titlt * 100 + "&z=" + zoom * 100);
					return;
				case 2:
					// Only the sign matters here. Each non-zero axis sends one fixed step, so a
					// call can send up to three requests.
					if(pan != 0) {
						if(pan > 0) {
							fnSendCommandAsync("/cgi-bin/camctrl/camctrl.cgi?channel=0&camid=&move=right");
						} else {
							fnSendCommandAsync("/cgi-bin/camctrl/camctrl.cgi?channel=0&camid=&move=left");
						}
					}
					if(titlt != 0) {
						if(titlt > 0) {
							fnSendCommandAsync("/cgi-bin/camctrl/camctrl.cgi?channel=0&camid=&move=up");
						} else {
							fnSendCommandAsync("/cgi-bin/camctrl/camctrl.cgi?channel=0&camid=&move=down");
						}
					}
					if(zoom != 0) {
						if(zoom > 0) {
							fnSendCommandAsync("/cgi-bin/camctrl/camctrl.cgi?channel=0&camid=&zoom=tele");
						} else {
							fnSendCommandAsync("/cgi-bin/camctrl/camctrl.cgi?channel=0&camid=&zoom=wide");
						}
					}
					break;
				case 3:
					break;
				default:
					return;
			}
			// Reached only from modes 2 and 3. Zoom is scaled by 100000 here, so zoom 0.01 becomes
			// z=1000.0.
			fnSendCommandAsync("/config/ptz_move_rel.cgi?p=" + pan * 100 + "&t=" + titlt * 100 + "&z=" + 100000.0 * zoom);
			fnSendCommandAsync("/config/focus_type.cgi?act=set&type=1");
		} else {
			// if both pan and titlt are 0, treat operation as zoom commands
			if(pan == 0 && titlt == 0) {
				if(zoom != 0) {
					fnSendCommandAsync("/cgi/ptdc.cgi?command=set_relative_zoom&zoom_mag=" + zoom);
				} else {
					// back to the zero position 
					fnSendCommandAsync("/config/ptz_home.cgi");
					fnSendCommandAsync("/cgi/ptdc.cgi?command=go_home");
				}
			} else {
				fnSendCommandAsync("/cgi/ptdc.cgi?command=set_relative_pos&posX=" + pan * 100 + "&posY=" + titlt * 100);
			}
		}
	}
	
	@Override
	public void executeCommand(String command, String param) {
		if(command.equals("CMD_PTZ_RESET")) {
			if(getDevice().getType().equalsIgnoreCase("DCS-6915")){
				fnSendCommandAsync("/config/ptz_home.cgi?act=go");
			} else {
				fnSendCommandAsync("/config/ptz_home.cgi");
				fnSendCommandAsync("/cgi/ptdc.cgi?command=go_home");
				fnSendCommandAsync("/cgi-bin/viscahome.cgi?action=gohome");
				fnSendCommandAsync("/cgi-bin/gopreset.cgi?num=1");
				fnSendCommandAsync("/cgi-bin/camctrl/camctrl.cgi?channel=0&camid=&move=home");
			}
		}
		
		else if (command.equals("CMD_DO_ON")){
			fnSendCommandAsync("/config/io.cgi?out1=on");
			fnSendCommandAsync("/dev/gpioCtrl.cgi?out1=1");
		}
		
		else if (command.equals("CMD_DO_OFF")){
			fnSendCommandAsync("/config/io.cgi?out1=off");
			fnSendCommandAsync("/dev/gpioCtrl.cgi?out1=0");
		}
		
		else if(command.equals("CMD_PATROL_ONCE")) {
			// For example, the type "DCS-5211L" gives the key "DCS-5211L_PATROL_ONCE", which
			// resolves to "/cgi/ptdc.cgi?command=pan_patrol". That path is sent both without and
			// with authentication.
			if(_mapping_execute_Command.containsKey(getDevice().getType() + "_PATROL_ONCE")){
				Object[] comms = _mapping_execute_Command.get(getDevice().getType() + "_PATROL_ONCE");
				String comm = comms[0].toString();
				fnSendCommandAsync(comm);
				fnSendCommandAsyncWithAuth(comm);
			}
			else {
				fnSendCommandAsync("/config/auto_pan.cgi?act=go");
				fnSendCommandAsync("/cgi/ptdc.cgi?command=single_pan");
			}
		}
		
		else if(command.equals("CMD_PRESET_TOUR_ONCE")) {
			if(_mapping_execute_Command.containsKey(getDevice().getType() + "_PRESET_TOUR_ONCE")){
				Object[] comms = _mapping_execute_Command.get(getDevice().getType() + "_PRESET_TOUR_ONCE");
				String comm = comms[0].toString();
				fnSendCommandAsync(comm);
				fnSendCommandAsyncWithAuth(comm);
			}
			else {
				fnSendCommandAsync("/config/auto_patrol.cgi?act=go");
				fnSendCommandAsync("/cgi/ptdc.cgi?command=single_patrol");
			}
		}
		
		else if(command.equals("CMD_PATROL_ON")) {
			fnSendCommandAsync("/config/auto_pan.cgi?act=continue");
			fnSendCommandAsync("/cgi/ptdc.cgi?command=pan_patrol");
		}
		
		else if(command.equals("CMD_PATROL_OFF")) {
			fnSendCommandAsync("/config/auto_pan.cgi?act=stop");
			fnSendCommandAsync("/cgi/ptdc.cgi?command=stop");
		}
		
		else if(command.equals("CMD_PRESET_TOUR_ON")) {
			fnSendCommandAsync("/config/auto_patrol.cgi?act=continue");
			fnSendCommandAsync("/cgi/ptdc.cgi?command=user_patrol");
		}
		
		else if(command.equals("CMD_PRESET_TOUR_OFF")) {
			fnSendCommandAsync("/config/auto_patrol.cgi?act=stop");
			fnSendCommandAsync("/cgi/ptdc.cgi?command=stop");
		}
		
		else if(command.equals("SWH_DO")){
			// Boolean.parseBoolean gives true only for "true" in any case, so null or any other
			// text takes the off branch. The state is recorded before any request is sent.
			boolean value = Boolean.parseBoolean(param);
			if (value) {
				_liveStates.put("SWH_DO", true);
				if(_mapping_execute_Command.containsKey(getDevice().getType() + "_SWH_DO_ON")){
					Object[] comms = _mapping_execute_Command.get(getDevice().getType() + "_SWH_DO_ON");
					String comm = comms[0].toString();
					fnSendCommandAsync(comm);
				}
				else {
					fnSendCommandAsync("/config/io.cgi&out1=on");
					fnSendCommandAsync("/dev/gpioCtrl.cgi?out1=1");
					
					fnSendCommandAsync("/vb.htm?language=ie&giooutalwayson=1");
					fnSendCommandAsync("/cgi-bin/dido/setdo.cgi?do0=1");
					fnSendCommandAsync("/config/io.cgi?out1=on");
				}
			} else {
				_liveStates.put("SWH_DO", false);
				if(_mapping_execute_Command.containsKey(getDevice().getType() + "_SWH_DO_OFF")){
					Object[] comms = _mapping_execute_Command.get(getDevice().getType() + "_SWH_DO_OFF");
					String comm = comms[0].toString();
					fnSendCommandAsync(comm);
				}
				else {
					fnSendCommandAsync("/config/io.cgi&out1=off");
					fnSendCommandAsync("/dev/gpioCtrl.cgi?out1=0");
					
					fnSendCommandAsync("/vb.htm?language=ie&giooutalwayson=0");
					fnSendCommandAsync("/cgi-bin/dido/setdo.cgi?do0=0");
					fnSendCommandAsync("/config/io.cgi?out1=off");
					
				}
			}
			
		}
		
		
		else {
			// The command string is used as the preset name and appended as is, while presetId is
			// sent as 0.
			int index = 0;
			if(index >= 0) {
				fnSendCommandAsync("/cgi/ptdc.cgi?command=goto_preset_position&presetId=" + index + "&presetName=" + command);
				fnSendCommandAsync("/config/ptz_preset.cgi?act=go&name=" + command);
			}
		}
	}
	
	@Override
	public void sync(){
		// Issues a request for notify.cgi. AsyncDownloader discards the result, so sync changes no
		// state here.
		new AsyncDownloader().execute(parsePath("/config/notify.cgi"));
	}
	
	private class AsyncDownloader extends HTTPRequestHelper {
		@Override
		protected void onPostExecute(Properties results) {
			return;
		}
	}

	/**
	 * Incoming media data, playback status and automatic recording are all ignored by this
	 * channel.
	 */
	@Override
	public void onReceiveVideoData(byte[] data, int channel, int mediaType) {}

	@Override
	public void onReceiveData(byte[] data, byte[] header, boolean audioMode) {}

	@Override
	public void mediaPlayRequestStatus(int channelNumber, String start,
			String end, ApproClientDefines.ApproMediaPlayStatus errorCode) {}
	
	@Override
	protected void setRecordingAuto(){
		
	}
}
