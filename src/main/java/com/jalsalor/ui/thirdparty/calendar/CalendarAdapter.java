/*
 * Builds the cell texts for the month held in _month, and getView colours each cell as it is
 * drawn. refreshDays must run again after _month moves, and it does not notify the grid itself.
 * setDayEventStatus and setItems also wait for the next redraw, while setSelectDay redraws at
 * once.
 */
package com.jalsalor.ui.thirdparty.calendar;

import android.content.Context;
import android.graphics.Color;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.jalsalor.utils.BitArrayBufferEx;
import com.torrorel.R;

import java.util.ArrayList;
import java.util.Calendar;

/**
 * Month grid for a 7-column GridView: blank cells up to day 1's weekday (weeks start on Sunday),
 * then one cell per day. Days with recordings are drawn red, the selected day on grey.
 */
public class CalendarAdapter extends BaseAdapter {
	private Context _context;
	/**
	 * Shared with the caller, who moves it to another month before calling refreshDays.
	 */
	private Calendar _month;
	private ArrayList<String> _days = new ArrayList<String>();
	private ArrayList<String> _items = new ArrayList<String>();
	private BitArrayBufferEx _dayEventStatus = null;
	private int _selectYear = -1;
	private int _selectMonth = -1;
	private int _selectDay = -1;

	public CalendarAdapter(Context context, Calendar month) {
		_context = context;
		_month = month;
		refreshDays();
	}

	/**
	 * Bit d set means day d has recordings; null marks no day.
	 */
	public void setDayEventStatus(BitArrayBufferEx days) {
		_dayEventStatus = days;
	}

	/**
	 * Day texts ("1".."31") that are marked like days with recordings.
	 */
	public void setItems(ArrayList<String> items) {
		_items = items;
	}

	/**
	 * month is 0-based, as in Calendar.MONTH.
	 */
	public void setSelectDay(int year, int month, int day) {
		_selectYear = year;
		_selectMonth = month;
		_selectDay = day;
		notifyDataSetChanged();
	}

	public void refreshDays() {
		_days.clear();
		// A clone, so setting the first day leaves the caller's Calendar where it was.
		Calendar first = (Calendar) _month.clone();
		first.set(Calendar.DAY_OF_MONTH, 1);
		// Calendar.SUNDAY is 1, so a month starting on Sunday gets no blanks and one starting on
		// Wednesday (4) gets 3; with 31 days that makes 34 cells.
		int blanks = first.get(Calendar.DAY_OF_WEEK) - Calendar.SUNDAY;
		for (int i = 0; i < blanks; i++) {
			_days.add("");
		}
		// getActualMaximum follows the month and leap year, giving 29 for a leap February.
		int lastDay = first.getActualMaximum(Calendar.DAY_OF_MONTH);
		for (int day = 1; day <= lastDay; day++) {
			_days.add(String.valueOf(day));
		}
	}

	@Override
	public int getCount() {
		return _days.size();
	}

	@Override
	public Object getItem(int position) {
		return _days.get(position);
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		View v = convertView;
		if (v == null) {
			v = LayoutInflater.from(_context).inflate(R.layout.calendar_item, parent, false);
		}
		TextView date = (TextView) v.findViewById(R.id.date);
		String text = _days.get(position);
		date.setText(text);

		boolean event = false;
		boolean selected = false;
		// Blank cells are never parsed, marked or selected.
		if (!text.equals("")) {
			int day = Integer.parseInt(text);
			event = (_dayEventStatus != null && _dayEventStatus.isBitSet(day)) || _items.contains(text);
			// The selection is matched against _month's year and month, so it only shows while
			// that month is displayed.
			selected = _month.get(Calendar.YEAR) == _selectYear && _month.get(Calendar.MONTH) == _selectMonth && day == _selectDay;
		}
		// Both colours are set on every call, because a recycled convertView keeps those of the
		// cell it showed before.
		date.setTextColor(event ? Color.RED : Color.WHITE);
		v.setBackgroundColor(selected ? Color.GRAY : Color.TRANSPARENT);
		return v;
	}
}
