/*
 * Lets the user choose a playback start time and length for one device channel, then returns them
 * to the caller as an activity result. The caller supplies device and channel numbers as extras,
 * and onCreate builds a month calendar grid plus hour, minute and interval wheels. Worker threads
 * ask the device which days of a month and which minutes of a day hold recordings, and store the
 * answers in static bit arrays. They then send messages to _UIUpdateHandler, which redraws the
 * calendar and wheels and closes the waiting dialog. Play formats the start and end times and
 * finishes with RESULT_OK.
 */
package com.torrorel.control;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.os.PowerManager;
import android.text.format.DateFormat;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.GridView;
import android.widget.TextView;

import com.jalsalor.ui.horizontalscrollview.CenterLockHorizontalScrollview;
import com.jalsalor.ui.horizontalscrollview.CustomItem;
import com.jalsalor.ui.horizontalscrollview.CustomListAdapter;
import com.jalsalor.ui.thirdparty.calendar.CalendarAdapter;
import com.jalsalor.utils.BitArrayBufferEx;
import com.jalsalor.utils.LogEx;
import com.torrorel.R;
import com.torrorel.model.Core;
import com.torrorel.model.Device;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Locale;

public class UIPlaybackCollectActivity extends Activity {
	/**
	 * Intent extra keys. The device and channel keys are read from the launching intent. The last
	 * three are written to the result: times as yyyy/MM/dd HH:mm:ss strings and the interval in
	 * seconds.
	 */
	public static final String PLAYBACK_DEVICE_ID = "PLAYBACK_DEVICE_ID";
	public static final String PLAYBACK_CHANNEL_ID = "PLAYBACK_CHANNEL_ID";
	public static final String PLAYBACK_START_TIME = "PLAYBACK_START_TIME";
	public static final String PLAYBACK_END_TIME = "PLAYBACK_END_TIME";
	public static final String PLAYBACK_INTERVAL_TIME = "PLAYBACK_INTERVAL_TIME";
	private static final String TAG = "UIPlaybackCollectActivity";
	private Button btnPlay;
	private Button btnCancel;
	private static Context _context = null;
	private static ProgressDialog waitingDialog = null;
	/**
	 * One wake lock is shared by all instances: acquireWakeLock creates it only when none is held,
	 * and releaseWakeLock clears it.
	 */
	private static PowerManager.WakeLock _wakeLock;

	private int _deviceNO;
	private int _channelNO;
	private Device _device;
	/**
	 * Recording bit arrays filled by worker threads. _highlightDayArray marks the days of the
	 * shown month for the calendar adapter. _highlightArray marks the minutes of the chosen day at
	 * bit hour*60+minute. Either one stays null when every device query fails.
	 */
	private static BitArrayBufferEx _highlightDayArray = null;
	private static BitArrayBufferEx _highlightArray = null;

	private static final int HANDLE_ID_UPDATE_DAY_PICKER = 1;
	private static final int HANDLE_ID_UPDATE_HOUR_WHEEL = 2;
	private static final int HANDLE_ID_UPDATE_MINUTE_WHEEL = 3;
	private static final int HANDLE_ID_UPDATE_INTERVAL_WHEEL = 4;

	public static Calendar _calendar;
	public static CalendarAdapter adapter;

	private static CenterLockHorizontalScrollview _scrollViewHour;
	private static CenterLockHorizontalScrollview _scrollViewMinute;
	private static CenterLockHorizontalScrollview _scrollViewInterval;

	private ArrayList<CustomItem> _listHour = new ArrayList<CustomItem>();
	private ArrayList<CustomItem> _listMinute = new ArrayList<CustomItem>();
	private ArrayList<CustomItem> _listInterval = new ArrayList<CustomItem>();

	private static CustomListAdapter _hourListAdapter;
	private static CustomListAdapter _minuteListAdapter;
	private static CustomListAdapter _intervalListAdapter;

	/**
	 * Worker threads send these codes here instead of touching views themselves. The day-picker
	 * code applies the day bits to the calendar, clears its items, re-centres the hour and minute
	 * wheels on their current picks and closes the waiting dialog.
	 */
	public static Handler _UIUpdateHandler = new Handler() {

		@Override
		public void handleMessage(Message msg) {
			switch (msg.what) {
			case HANDLE_ID_UPDATE_DAY_PICKER:
				adapter.setDayEventStatus(_highlightDayArray);
				adapter.refreshDays();
				adapter.notifyDataSetChanged();
				handler.post(calendarUpdater);
				_scrollViewHour.setCenter(_scrollViewHour.getSelected());
				_scrollViewMinute.setCenter(_scrollViewMinute.getSelected());
				hideWaitingDlg();
				break;

			case HANDLE_ID_UPDATE_HOUR_WHEEL:
				// Setting the adapter again redraws the wheel with the marks that
				// updateHourHighlight stored in the adapter.
				_scrollViewHour.setAdapter(_context, _hourListAdapter);
				break;

			case HANDLE_ID_UPDATE_MINUTE_WHEEL:
				_scrollViewMinute.setAdapter(_context, _minuteListAdapter);
				break;
			}
		}
	};

	private int _month;
	static public ArrayList<String> items; // container for calendar items

	public static Handler handler;

	/**
	 * Empties the calendar's item list. It is posted once on create and again after each day-bit
	 * update.
	 */
	public static Runnable calendarUpdater = new Runnable() {
		public void run() {
			items.clear();
			adapter.setItems(items);
			adapter.notifyDataSetChanged();
		}
	};
	private int _day;
	private int _year;
	private int _hour;
	private int _minute;
	/**
	 * Interval choices in minutes; the interval wheel's selected position is used as the index
	 * into this array.
	 */
	private int[] playback_interval = { 1, 5, 10, 15, 30, 60 };
	private Thread _updateHightlightThread = null;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		acquireWakeLock(this);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);

		setContentView(R.layout.playback_coloect);

		// Without both numbers there is no device to query, so the screen cancels before it builds
		// any views.
		_deviceNO = getIntent().getIntExtra(PLAYBACK_DEVICE_ID, -1);
		_channelNO = getIntent().getIntExtra(PLAYBACK_CHANNEL_ID, -1);
		if (-1 == _deviceNO || -1 == _channelNO) {
			setResult(Activity.RESULT_CANCELED);
			finish();
			return;
		}
		_device = (Device) Core.getCoreInstance().getProfile(_deviceNO).getItem();

		btnPlay = (Button) this.findViewById(R.id.btn_play);
		btnPlay.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				// 確認click哪個日期
				Bundle playbackData = new Bundle();
				Calendar calendar = Calendar.getInstance();
				// The date comes from the last tapped calendar day, or from today as set by
				// getCalendarInfo. Hour and minute come from the wheel positions, and seconds are
				// forced to 0.
				calendar.set(_year, _month, _day, _scrollViewHour.getSelected(), _scrollViewMinute.getSelected(), 0);
				SimpleDateFormat sdf = new SimpleDateFormat("yyyy/MM/dd HH:mm:ss", Locale.US);
				// Example: wheel index 2 picks 10 minutes, stored as 600 seconds. The end time
				// below adds 600000 ms, so a start of 14:30:00 ends at 14:40:00.
				int nInterval = playback_interval[_scrollViewInterval.getSelected()] * 60;
				playbackData.putInt(PLAYBACK_INTERVAL_TIME, nInterval);
				String strStartTime = sdf.format(calendar.getTime());

				nInterval = nInterval * 1000;
				calendar.setTimeInMillis(calendar.getTimeInMillis() + nInterval);

				String strEndTime = sdf.format(calendar.getTime());
				playbackData.putString(PLAYBACK_START_TIME, strStartTime);
				playbackData.putString(PLAYBACK_END_TIME, strEndTime);

				Intent intent = new Intent();
				intent.putExtras(playbackData);
				setResult(Activity.RESULT_OK, intent);
				finish();
			}
		});

		btnCancel = (Button) this.findViewById(R.id.btn_cancel);
		btnCancel.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				setResult(Activity.RESULT_CANCELED);
				finish();
			}
		});
		// Static context that showWaitingDlg and the handler use to build the dialog and reset
		// wheel adapters.
		_context = this;

		// hour數值設定
		for (int i = 0; i < 24; i++) {
			// Labels are zero-padded, so 7 shows as 07. Flags start false and are later set from
			// recordings by updateHourHighlight and updateMinuteHighlight.
			_listHour.add(new CustomItem(String.format(Locale.US, "%02d", i), false));
		}

		// minute數值設定
		for (int i = 0; i < 60; i++) {
			_listMinute.add(new CustomItem(String.format(Locale.US, "%02d", i), false));
		}

		// Interval數值設定
		for (int i = 0; i < playback_interval.length; i++) {
			// Interval entries are created with the flag true, and no highlight pass changes them.
			_listInterval.add(new CustomItem(String.format(Locale.US, "%02d", playback_interval[i]), true));
		}

		_calendar = Calendar.getInstance();
		// Seeds _year, _month and _day with today, so Play works before any day is tapped.
		getCalendarInfo();

		items = new ArrayList<String>();
		adapter = new CalendarAdapter(this, _calendar);

		GridView gridview = (GridView) findViewById(R.id.gridview);
		gridview.setAdapter(adapter);
		handler = new Handler();
		handler.post(calendarUpdater);

		final TextView title = (TextView) findViewById(R.id.title);
		title.setText(DateFormat.format("yyyy - MMM", _calendar));

		TextView previous = (TextView) findViewById(R.id.previous);
		previous.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				showWaitingDlg();
				if (_highlightDayArray != null)
					_highlightDayArray.resetBits();

				if (_highlightArray != null)
					_highlightArray.resetBits();

				int temp_year = 0;
				int temp_month = 0;
				// Month wrap: January, the minimum month, goes back to December of the previous
				// year. Day is set to 1 so a shorter target month cannot roll over; for example,
				// leaving March 31 would otherwise give February 31, which lands in March.
				if (_calendar.get(Calendar.MONTH) == _calendar.getActualMinimum(Calendar.MONTH)) {
					temp_year = _calendar.get(Calendar.YEAR) - 1;
					temp_month = _calendar.getActualMaximum(Calendar.MONTH);
					_calendar.set(temp_year, temp_month, 1);
				} else {
					temp_year = _calendar.get(Calendar.YEAR);
					temp_month = _calendar.get(Calendar.MONTH) - 1;
					_calendar.set(temp_year, temp_month, 1);
				}

				final int targetYear = temp_year;
				final int targetMonth = temp_month;

				Thread previous_recorded_calendar_thread = new Thread(new Runnable() {
					@Override
					public void run() {

						// Up to three tries. The device takes a 1-based month, hence targetMonth +
						// 1. Only the day bits are fetched again here.
						for (int i = 0; i < 3; i++) {
							_highlightDayArray = _device.getRecordedDays(_channelNO, targetYear, (targetMonth + 1));
							if (_highlightDayArray != null)
								break;
						}
						refreshCalendar();
					}
				});
				previous_recorded_calendar_thread.start();
				title.setText(DateFormat.format("yyyy - MMM", _calendar));
			}
		});

		TextView next = (TextView) findViewById(R.id.next);
		next.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				showWaitingDlg();
				if (_highlightDayArray != null)
					_highlightDayArray.resetBits();

				if (_highlightArray != null)
					_highlightArray.resetBits();

				int temp_year = 0;
				int temp_month = 0;
				// Mirrors the previous-month handler: December wraps to January of the next year.
				if (_calendar.get(Calendar.MONTH) == _calendar.getActualMaximum(Calendar.MONTH)) {
					temp_year = _calendar.get(Calendar.YEAR) + 1;
					temp_month = _calendar.getActualMinimum(Calendar.MONTH);
					_calendar.set(temp_year, temp_month, 1);
				} else {
					temp_year = _calendar.get(Calendar.YEAR);
					temp_month = _calendar.get(Calendar.MONTH) + 1;
					_calendar.set(temp_year, temp_month, 1);
				}

				final int targetYear = temp_year;
				final int targetMonth = temp_month;

				Thread next_recorded_calendar_thread = new Thread(new Runnable() {
					@Override
					public void run() {

						for (int i = 0; i < 3; i++) {
							_highlightDayArray = _device.getRecordedDays(_channelNO, targetYear, (targetMonth + 1));
							if (_highlightDayArray != null)
								break;
						}
						refreshCalendar();
					}
				});
				next_recorded_calendar_thread.start();
				title.setText(DateFormat.format("yyyy - MMM", _calendar));
			}
		});

		gridview.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				TextView date = (TextView) view.findViewById(R.id.date);
				// Grid cells outside the month have empty text and are ignored. The tapped number
				// becomes the day that playback starts from.
				if (date instanceof TextView && !date.getText().equals("")) {
					int year = _calendar.get(Calendar.YEAR);
					int month = _calendar.get(Calendar.MONTH);
					int day = Integer.valueOf(date.getText().toString());
					adapter.setSelectDay(year, month, day);
					_year = year;
					_month = month;
					_day = day;
					// _month is 0-based like Calendar, so the query receives _month + 1.
					updateHighlightArray(_year, _month + 1, _day);
				}
			}
		});

		_scrollViewHour = (CenterLockHorizontalScrollview) findViewById(R.id.scrollview_hour);
		// Changing the hour recomputes the minute marks for the new hour on a separate thread,
		// then asks the handler to reload the minute wheel.
		_scrollViewHour.setListener(new CenterLockHorizontalScrollview.IHorizontalScrollViewListener() {
			@Override
			public void OnItemSelected(int position) {
				new Thread(new Runnable() {
					public void run() {
						updateMinuteHighlight();
						Message message = new Message();
						message.what = HANDLE_ID_UPDATE_MINUTE_WHEEL;
						_UIUpdateHandler.sendMessage(message);
					}
				}).start();
			}
		});

		_scrollViewMinute = (CenterLockHorizontalScrollview) findViewById(R.id.scrollview_minute);
		_scrollViewInterval = (CenterLockHorizontalScrollview) findViewById(R.id.scrollview_interval);

		_hourListAdapter = new CustomListAdapter(this, R.layout.news_list_item, _listHour);
		_minuteListAdapter = new CustomListAdapter(this, R.layout.news_list_item, _listMinute);
		_intervalListAdapter = new CustomListAdapter(this, R.layout.news_list_item, _listInterval);

		_scrollViewHour.setAdapter(this, _hourListAdapter);
		_scrollViewMinute.setAdapter(this, _minuteListAdapter);
		_scrollViewInterval.setAdapter(this, _intervalListAdapter);

		// First fetch, for today; the waiting dialog stays up until the day-picker message
		// arrives.
		updateHighlightArray(Calendar.getInstance().get(Calendar.YEAR), Calendar.getInstance().get(Calendar.MONTH) + 1, Calendar.getInstance().get(Calendar.DAY_OF_MONTH));
		// The default interval is the first choice, 1 minute.
		_scrollViewInterval.setCenter(0);
	}

	@Override
	protected void onDestroy() {
		releaseWakeLock();
		super.onDestroy();
	}

	public void getCalendarInfo() {
		_year = Calendar.getInstance().get(Calendar.YEAR);
		_month = Calendar.getInstance().get(Calendar.MONTH);
		_day = Calendar.getInstance().get(Calendar.DAY_OF_MONTH);
		_hour = Calendar.getInstance().get(Calendar.HOUR_OF_DAY);
		_minute = Calendar.getInstance().get(Calendar.MINUTE);
	}

	/**
	 * Shows at most one dialog. The null check stops a second tap from stacking another, and
	 * hideWaitingDlg clears the reference so the next call creates a new one.
	 */
	private static void showWaitingDlg() {
		if (null == waitingDialog)
			waitingDialog = ProgressDialog.show(_context, "", "Loading...Please wait..", false);
	}

	private static void hideWaitingDlg() {
		if (null != waitingDialog) {
			// Exceptions from dismiss are only printed, and the reference is cleared either way.
			try {
				waitingDialog.dismiss();
			} catch (Exception e) {
				e.printStackTrace();
			}
			waitingDialog = null;
		}
	}

	/**
	 * On a new thread, makes up to five tries each for the month's day bits and the day's minute
	 * bits, then marks the wheels and sends refresh messages. Here month is 1-based.
	 */
	private void updateHighlightArray(final int year, final int month, final int day) {
		showWaitingDlg();
		_updateHightlightThread = new Thread(new Runnable() {
			public void run() {
				int i;
				for (i = 0; i < 5; i++) {
					_highlightDayArray = _device.getRecordedDays(_channelNO, year, month);
					if (_highlightDayArray != null)
						break;
				}

				for (i = 0; i < 5; i++) {
					_highlightArray = _device.getRecordedMins(_channelNO, year, month, day);
					if (_highlightArray != null)
						break;
				}

				// A null minute array is only logged; the check methods then return false, so no
				// hour or minute gets marked.
				if (_highlightArray == null) {
					LogEx.e(TAG, "Can't get recording data...!");
				}
				updateHourHighlight();
				updateMinuteHighlight();
				refreshCalendar();
			}
		});
		_updateHightlightThread.start();
	}

	/**
	 * Marks hour i when any of its 60 minute bits is set.
	 */
	public void updateHourHighlight() {
		boolean bMark = false;
		for (int i = 0; i < 24; i++) {
			bMark = checkHourHighlightAtIdx(i);
			_hourListAdapter.setSelected(i, bMark);
		}
	}

	/**
	 * Marks follow whichever hour the hour wheel shows, which is why this runs again when the hour
	 * changes.
	 */
	public void updateMinuteHighlight() {
		boolean bMark = false;
		for (int i = 0; i < 60; i++) {
			bMark = checkMinuteHighlightAtIdx(_scrollViewHour.getSelected(), i);
			_minuteListAdapter.setSelected(i, bMark);
		}
	}

	public void refreshCalendar() {
		// Order matters: messages are handled in the order sent, so the day-picker message, which
		// hides the dialog, comes after both wheels reload.
		_UIUpdateHandler.sendEmptyMessage(HANDLE_ID_UPDATE_HOUR_WHEEL);
		_UIUpdateHandler.sendEmptyMessage(HANDLE_ID_UPDATE_MINUTE_WHEEL);
		_UIUpdateHandler.sendEmptyMessage(HANDLE_ID_UPDATE_DAY_PICKER);
	}

	public boolean checkHourHighlightAtIdx(int idx) {
		if (_highlightArray != null) {
			// Example: hour 2 scans bits 120 to 179 and returns at the first set bit.
			int start = idx * 60;
			int end = start + 60;
			for (int n = start; n < end; n++) {
				if (_highlightArray.isBitSet(n)) {
					return true;
				}
			}
			return false;
		}
		return false;
	}

	public boolean checkMinuteHighlightAtIdx(int hour, int idx) {
		if (_highlightArray != null) {
			// Example: 13:05 maps to bit 13*60 + 5 = 785.
			int min = hour * 60 + idx;
			if (_highlightArray.isBitSet(min)) {
				return true;
			}
			return false;
		}
		return false;
	}

	public static void acquireWakeLock(final Context context) {
		if (_wakeLock == null) {
			PowerManager pm = (PowerManager) context.getSystemService(Context.POWER_SERVICE);
			// SCREEN_DIM_WAKE_LOCK keeps the screen on, dimmed, while the picker is open;
			// onDestroy releases it.
			_wakeLock = pm.newWakeLock(PowerManager.SCREEN_DIM_WAKE_LOCK, "My Tag");
			_wakeLock.acquire();
		}
	}

	public static void releaseWakeLock() {
		if (_wakeLock != null) {
			_wakeLock.release();
			_wakeLock = null;
		}
	}

}
