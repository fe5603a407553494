/*
 * Shared integer ids for handler messages and errors, grouped in blocks of 0x1000 (status 0x1000,
 * UI updates 0x2000, errors 0x3000), plus string constants and setting mode values.
 */
package com.jalsalor.utils;

public class ID_Defs {
	//handler id
	public static final int HANDLE_ID_STATUS = 0x1000;
	/**
	 * Ids within a block count up from its base, for example 0x2001 to 0x2005 for the UI updates.
	 */
	public static final int HANDLE_ID_RECORDING_STATUS = 0x1001;
	public static final int HANDLE_ID_UI = 0x2000;
	public static final int HANDLE_ID_UPDATE_RESOLUTION_UI = 0x2001;
	public static final int HANDLE_ID_UPDATE_FRAMERATE_UI = 0x2002;
	public static final int HANDLE_ID_UPDATE_BITRATE_UI = 0x2003;
	public static final int HANDLE_ID_UPDATE_FRAMEINTERVAL_UI = 0x2004;
	public static final int HANDLE_ID_UPDATE_PLAYBACKRATE_UI = 0x2005;
	
	//error id
	public static final int ERROR_ID_STATUS = 0x3000;
	/**
	 * AsyncSocket reports this when a read throws, or when the listener returns zero or less for a
	 * chunk that held data.
	 */
	public static final int ERROR_ID_READ_SOCKET_FAIL = 0x3001;
	/**
	 * AsyncSocket reports this when the listener asks for more than MAX_FRAME_SIZE bytes, or after
	 * its run of empty polls.
	 */
	public static final int ERROR_ID_NEED_TO_RECONNECT = 0x3002;
	
	
	public static final String BABYCAM_SETTINGS = "BABYCAM_SETTINGS";
	public static final String BABYCAM_SETTINGS_IS_ENABLE_PUSH_NOTIFICATION = "IS_ENABLE_PUSH_NOTIFICATION";
	/**
	 * The value differs from the constant's name, so search for FIRST_TIME when tracing this key.
	 */
	public static final String BABYCAM_SETTINGS_FIRST_LOGIN = "FIRST_TIME";
	public static final String BABYCAM_SETTINGS_REMEMBER_MYDLINK_ACCOUNT = "REMEMBER_MYDLINK_ACCOUNT";
	public static final String BABYCAM_SETTINGS_MYDLINK_ACCOUNT = "MYDLINK_ACCOUNT";
	public static final String BABYCAM_SETTINGS_MYDLINK_PASSWORD = "MYDLINK_PASSWORD";
	public static final String BABYCAM_AUTO_LOGIN_MYDLINK = "BABYCAM_AUTO_LOGIN_MYDLINK";
	public static final String BABYCAM_FIRST_TIP_IN_SETUP_WIZARD = "FIRST_TIP_IN_SETUP_WIZARD";
	public static final String BABYCAM_FIRST_TIP_IN_CAMERA_LIST = "FIRST_TIP_IN_CAMERA_LIST";
	public static final String BABYCAM_FIRST_NO_CAMERA_ALERT_IN_CAMERA_LIST = "FIRST_NO_CAMERA_ALERT_IN_CAMERA_LIST";
	
	//add new device
	public static final int BABYCAM_SETTINGS_MODE_FIRST_LOGIN = 0;
	public static final int BABYCAM_SETTINGS_MODE_ADD_NEW_CAMERA = 1;
	public static final int BABYCAM_SETTINGS_MODE_P2P = 2;
	public static final String BABYCAM_SETTINGS_ADD_NEW_DEVICE = "ADD_NEW_DEVICE";
	public static final String BABYCAM_SETUPWIZARD_TEMP_SSID = "BABYCAM_SETUPWIZARD_TEMP_SSID";
	public static final String BABYCAM_SETUPWIZARD_TEMP_SSID_PWD = "BABYCAM_SETUPWIZARD_TEMP_SSID_PWD";
	
	public static final String BABYCAM_SETTINGS_REMIND_ADJUST = "REMIND_ADJUST";
}
