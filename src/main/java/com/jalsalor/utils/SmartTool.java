/*
 * Holds global logging switches, both off by default, read by LogEx and MainApplication.
 */
package com.jalsalor.utils;

public class SmartTool {
	/**
	 * 是否输出log
	 */
	public static boolean _isOutputLog = false;
	/**
	 * 是否输出log到文件
	 */
	public static boolean _isLog2File = false;
}
