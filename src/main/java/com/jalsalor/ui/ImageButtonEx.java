package com.jalsalor.ui;

import android.content.Context;
import android.graphics.PorterDuff;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageButton;

/**
 * Image button that gives itself touch feedback by acting as its own touch listener. It either
 * swaps between two background resources on press and release, or darkens its current background
 * with a color filter. Returning false from onTouch leaves normal click handling in place.
 */
public class ImageButtonEx extends ImageButton implements View.OnTouchListener {
	int _btnUp = 0;
	int _btnDown = 0;
	int _effectTime = 0;
	
	public ImageButtonEx(Context context) {
		super(context);
		setOnTouchListener(this);
	}
	public ImageButtonEx(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		setOnTouchListener(this);
	}
	public ImageButtonEx(Context context, AttributeSet attrs) {
		super(context, attrs);
		setOnTouchListener(this);
	}

	/**
	 * These are resource ids; a nonzero btnDown selects the swap mode even when a background
	 * exists.
	 */
	public void setButtonStyle(int btnUp, int btnDown) {
		_btnUp = btnUp;
		_btnDown = btnDown;
	}

	public void setPressEffectTime(int millisecond) {
		_effectTime = millisecond;
	}

	@Override
	public boolean onTouch(View v, MotionEvent event) {
		if (v.getBackground() == null || _btnDown != 0) {
			if (event.getAction() == MotionEvent.ACTION_DOWN) {
				v.setBackgroundResource(_btnDown);
			} else if (event.getAction() == MotionEvent.ACTION_UP || event.getAction() == MotionEvent.ACTION_CANCEL) {
				if (_effectTime != 0) {
					try {
						// Sleeps on the thread delivering the touch event, which keeps the pressed
						// background visible for that many milliseconds.
						Thread.sleep(_effectTime);
					} catch (InterruptedException e) {
						e.printStackTrace();
					}
				}
				v.setBackgroundResource(_btnUp);
			}
		} else {
			if (event.getAction() == MotionEvent.ACTION_DOWN) {
				// 0xaa333333 is a mostly opaque dark grey; SRC_ATOP paints it only where the
				// drawable already has pixels.
				v.getBackground().setColorFilter(0xaa333333, PorterDuff.Mode.SRC_ATOP);
				v.invalidate();
			} else if (event.getAction() == MotionEvent.ACTION_UP || event.getAction() == MotionEvent.ACTION_CANCEL) {
				v.getBackground().clearColorFilter();
				v.invalidate();
			}
		}
		return false;
	}

}
