/*
 * Wraps each android.util.Log level (debug, info, warn, error, verbose), so a message is written
 * only while SmartTool._isOutputLog is set; otherwise every call does nothing.
 */
package com.jalsalor.utils;

import android.util.Log;

public class LogEx {

	public static void d(String tag,  String msg) {
		if (SmartTool._isOutputLog) {
			Log.d(tag, msg);
		}
	}
	
	public static void i(String tag,  String msg) {
		if (SmartTool._isOutputLog) {
			Log.i(tag, msg);
		}
	}
	
	public static void w(String tag,  String msg) {
		if (SmartTool._isOutputLog) {
			Log.w(tag, msg);
		}
	}
	
	public static void e(String tag,  String msg) {
		if (SmartTool._isOutputLog) {
			Log.e(tag, msg);
		}
	}
	
	public static void v(String tag,  String msg) {
		if (SmartTool._isOutputLog) {
			Log.v(tag, msg);
		}
	}
}
