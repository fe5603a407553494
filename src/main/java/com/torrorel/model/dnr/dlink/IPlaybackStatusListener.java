/*
 * Declares the callbacks for live and playback start results, time codes, playback control
 * outcomes and recording modes, each keyed by a channel number.
 */
package com.torrorel.model.dnr.dlink;

import com.torrorel.model.sources.dnr.dlink.ApproClientDefines;

public interface IPlaybackStatusListener {
	public void onTimeCode( int chNumber, long timeCode );
	public void onLiveStartPlay(int chNumber);
	public void onLiveStartPlayFail(int chNumber, ApproClientDefines.DeviceConnectorError ec);
	public void onPlaybackStartPlay(int chNumber, String startTime, String endTime);
	public void onPlaybackStartPlayFail(int chNumber, ApproClientDefines.DeviceConnectorError ec);
	public void onPlaybackStop(int chNumber);
	public void onPlaybackPlay(int chNumber);
	public void onPlaybackPause(int chNumber);
	public void onPlaybackGotoTime(int chNumber, long timeCode);
	public void onPlaybackStepPrev(int chNumber, long timeCode);
	public void onPlaybackStepNext(int chNumber, long timeCode);
	public void onPlaybackSpeed(int chNumber, ApproClientDefines.PlaySpeedRate rate);
	public void onRecordOff(int channel);
	public void onRecAlways(int channel);
	public void onRecSchedule(int channel);
	public void onRecMotion(int channel);
	
	/**
	 * These two calls, unlike every other callback here, take no channel or status.
	 */
	public void onStartWaitingDlg();
	public void onStopWaitingDlg();
}
