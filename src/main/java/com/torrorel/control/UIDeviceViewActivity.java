/*
 * Hosts a UIDeviceView inside a fragment. It reads the profile index, grid size, selected page and
 * focus flag from the launching intent, or from the saved state after recreation, then configures
 * the view and loads the device. The device shown comes from profile -1, while playback and
 * recording events come from the chosen profile's device and are passed on to the fragment's
 * controls. A static screen wake lock is held while the activity is started. Leaving through the
 * home icon turns sound off on every profile's device.
 */
package com.torrorel.control;

import android.app.ActionBar;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.PowerManager;
import android.view.Menu;
import android.view.MenuItem;

import com.torrorel.R;
import com.torrorel.model.Core;
import com.torrorel.model.Device;
import com.torrorel.model.Profile;
import com.torrorel.model.dnr.dlink.IPlaybackStatusListener;
import com.torrorel.model.sources.dnr.dlink.ApproClientDefines;

public class UIDeviceViewActivity extends Activity implements
		IPlaybackStatusListener {
	public final static String PARAM_INT_PROFILE_ID = "PARAM_INT_PROFILE_ID";
	public final static String PARAM_INT_ROW_COUNT = "PARAM_INT_ROW_COUNT";
	public final static String PARAM_INT_COLUMN_COUNT = "PARAM_INT_COLUMN_COUNT";
	public final static String PARAM_INT_SELECTED_PAGE_INDEX = "PARAM_INT_SELECTED_PAGE_INDEX";
	public final static String PARAM_INT_SELECTED_CHANNEL_INDEX = "PARAM_INT_SELECTED_CHANNEL_INDEX";
	public final static String PARAM_BOOL_NEED_FOCUS = "PARAM_BOOL_NEED_FOCUS";

	/**
	 * Static, so all instances share one lock. Thanks to the null checks, acquiring while the lock
	 * is held does nothing, and so does releasing when none is held.
	 */
	private static PowerManager.WakeLock _wakeLock;
	private UIDeviceViewFragment _summaryFrag = null;
	int _profileIndex = 0;
	int _rowCount = 1;
	int _columnCount = 1;
	/**
	 * Stays -1 until set from the intent or the saved state.
	 */
	int _selectedPageIndex = -1;
	int _selectedChannelIndex = -1;
	boolean _needFocus = false;

	/**
	 * Sets up the action bar with a back icon as home and adds no menu items.
	 */
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		ActionBar actionBar = this.getActionBar();
		actionBar.setHomeButtonEnabled(true);
		actionBar.setDisplayShowTitleEnabled(false);
		actionBar.setDisplayShowHomeEnabled(true);
		actionBar.setIcon(R.drawable.icon_back);

		return true;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		// Handle item selection
		switch (item.getItemId()) {

		// Did the user click the home icon
		case android.R.id.home: {
			// Turn off all sound
			int numDevice = Core.getCoreInstance().getProfiles().size();
			// Each profile's item is cast to Device, and sound is switched off on all of them
			// before the activity finishes.
			for (int i = 0; i < numDevice; i++) {
				Device device = (Device) Core.getCoreInstance().getProfile(i)
						.getItem();
				device.setAllSoundOn(false);
			}

			finish();

			break;
		}
		}
		return super.onOptionsItemSelected(item);
	}

	// override
	@Override
	protected void onSaveInstanceState(Bundle outState) {
		outState.putInt(PARAM_INT_PROFILE_ID, _profileIndex);
		outState.putInt(PARAM_INT_ROW_COUNT, _rowCount);
		outState.putInt(PARAM_INT_COLUMN_COUNT, _columnCount);
		outState.putInt(PARAM_INT_SELECTED_PAGE_INDEX, _selectedPageIndex);

		// Saves the pager's current item as the selected channel index, so after recreation
		// setCurrentItem restores the page that was showing.
		outState.putInt(PARAM_INT_SELECTED_CHANNEL_INDEX, _summaryFrag
				.getDeviceView().getCurrentItem());
		outState.putBoolean(PARAM_BOOL_NEED_FOCUS, _needFocus);

		super.onSaveInstanceState(outState);
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// onStart acquires the lock again; the null check makes that second call do nothing.
		acquireWakeLock(this);

		// set layout
		setContentView(R.layout.content);

		// A fresh launch reads values from the intent, falling back to the field defaults; a
		// recreation reads them from the saved state, where onSaveInstanceState stored every key.
		if (savedInstanceState == null) {
			Intent currentIntent = getIntent();

			_profileIndex = currentIntent.getIntExtra(PARAM_INT_PROFILE_ID,
					_profileIndex);
			_rowCount = currentIntent.getIntExtra(PARAM_INT_ROW_COUNT,
					_rowCount);
			_columnCount = currentIntent.getIntExtra(PARAM_INT_COLUMN_COUNT,
					_columnCount);
			_selectedPageIndex = currentIntent.getIntExtra(
					PARAM_INT_SELECTED_PAGE_INDEX, _selectedPageIndex);
			_selectedChannelIndex = currentIntent.getIntExtra(
					PARAM_INT_SELECTED_CHANNEL_INDEX, _selectedChannelIndex);
			_needFocus = currentIntent.getBooleanExtra(PARAM_BOOL_NEED_FOCUS,
					false);
		} else {
			_profileIndex = savedInstanceState.getInt(PARAM_INT_PROFILE_ID);

			_rowCount = savedInstanceState.getInt(PARAM_INT_ROW_COUNT);
			_columnCount = savedInstanceState.getInt(PARAM_INT_COLUMN_COUNT);
			_selectedPageIndex = savedInstanceState
					.getInt(PARAM_INT_SELECTED_PAGE_INDEX);

			_selectedChannelIndex = savedInstanceState
					.getInt(PARAM_INT_SELECTED_CHANNEL_INDEX);
			_needFocus = savedInstanceState.getBoolean(PARAM_BOOL_NEED_FOCUS);
		}
		this._summaryFrag = (UIDeviceViewFragment) getFragmentManager()
				.findFragmentById(R.id.main_frag);

		if (this._summaryFrag != null) {
			UIDeviceView deviceView = _summaryFrag.getDeviceView();
			// Grid counts are set before notifyDeviceChanged because the rebuild reads them;
			// setDeviceSilently avoids an extra rebuild with the old counts.
			deviceView.setNeedFocus(this._needFocus);
			deviceView.setRowCount(this._rowCount);
			deviceView.setColumnCount(this._columnCount);
			// Profile -1 supplies the device to display; the chosen profile's device only gets
			// this activity as its playback listener.
			Profile profile = Core.getCoreInstance().getProfile(-1);
			if (profile != null) {
				Device device = (Device) profile.getItem();

				Device realDevice = (Device) Core.getCoreInstance()
						.getProfile(_profileIndex).getItem();
				realDevice.setPlaybackListener(this);
				deviceView.setDeviceSilently(device);
				deviceView.notifyDeviceChanged();
				// Moves to the saved page after the rebuild has reset the pager to page 0, then
				// activates that page's channels.
				deviceView.setCurrentItem(this._selectedChannelIndex);
				deviceView.activeChannels();

				// The control bar follows whether the device of the channel at the current page
				// index supports media control.
				_summaryFrag.updateControlbarStatus(deviceView
						.getMappingDevice().isSupportMediaControl());
			}
		}

	}

	// The screen stays on only while the view is visible: the lock goes when it stops and comes
	// back when it starts again.
	@Override
	protected void onStart() {
		super.onStart();
		acquireWakeLock(this);
	}

	@Override
	protected void onStop() {
		releaseWakeLock();
		super.onStop();
	}

	@Override
	protected void onDestroy() {
		releaseWakeLock();
		super.onDestroy();
	}

	@Override
	public void onLiveStartPlay(int channelNumber) {
	}

	@Override
	public void onLiveStartPlayFail(int channelNumber,
			ApproClientDefines.DeviceConnectorError errorReason) {
	}

	@Override
	public void onPlaybackStartPlay(int channelNumber, String start, String end) {
	}

	@Override
	public void onPlaybackPlay(int channelNumber) {
	}

	@Override
	public void onPlaybackStepNext(int channelNumber, long stepTime) {
	}

	@Override
	public void onPlaybackStepPrev(int channelNumber, long stepTime) {
	}

	@Override
	public void onPlaybackGotoTime(int channelNumber, long gotoTime) {
	}

	@Override
	public void onPlaybackStartPlayFail(int channelNumber,
			ApproClientDefines.DeviceConnectorError errorReason) {
	}

	/**
	 * Of the playback and recording callbacks, only speed, recording off and always, time code and
	 * the waiting dialog update the fragment; the others do nothing.
	 */
	@Override
	public void onPlaybackSpeed(int channelNumber, ApproClientDefines.PlaySpeedRate rate) {
		_summaryFrag.updateSpeedText(channelNumber, rate);
	}

	@Override
	public void onPlaybackPause(int channelNumber) {
	}

	@Override
	public void onPlaybackStop(int channelNumber) {
	}

	@Override
	public void onRecordOff(int channelNumber) {
		_summaryFrag.updateRecordingMode(false);
	}

	@Override
	public void onRecAlways(int channelNumber) {
		_summaryFrag.updateRecordingMode(true);
	}

	@Override
	public void onRecSchedule(int channelNumber) {
	}

	@Override
	public void onRecMotion(int channelNumber) {
	}

	@Override
	public void onTimeCode(int channelNumber, long videoTime) {
		_summaryFrag.updateSeekbarPos((int) videoTime);
	}

	@Override
	public void onStartWaitingDlg() {
		this._summaryFrag.PostToShowWaitingDlg();
	}

	@Override
	public void onStopWaitingDlg() {
		this._summaryFrag.PostToHideWaitingDlg();
	}

	/**
	 * Uses the context only to reach the power service, and only when no lock is held yet.
	 */
	public static void acquireWakeLock(Context context){
		if (_wakeLock == null){
			PowerManager powerManager = (PowerManager)context.getSystemService(Context.POWER_SERVICE);
			// SCREEN_DIM_WAKE_LOCK keeps the screen on, possibly dimmed, while the activity is
			// visible.
			_wakeLock = powerManager.newWakeLock(PowerManager.SCREEN_DIM_WAKE_LOCK, "My Tag");
			_wakeLock.acquire();
		}
	}
	
	/**
	 * Clearing the field lets the next acquireWakeLock create a new lock.
	 */
	public static void releaseWakeLock(){
		if (_wakeLock != null){
			_wakeLock.release();
			_wakeLock = null;
		}
	}
}
