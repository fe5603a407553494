/*
 * Each getCurrentFrame reads one frame into the reused _buffer and decodes it; a failed read sets
 * the reconnect flag, which IsNeedReconnect reports under the same lock. readFrame first collects
 * everything before FF D8 as header text, then either reads the counted rest or copies bytes until
 * FF D9.
 */
package com.torrorel.model.sources;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import com.jalsalor.utils.LogEx;

import java.io.BufferedInputStream;
import java.io.InputStream;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Reads JPEG frames from a multipart/x-mixed-replace body, or a single JPEG body. A part's
 * Content-Length is used when its headers give one; otherwise a frame runs from the SOI marker
 * (FF D8) to the EOI marker (FF D9).
 */
public class MjpegInputStream extends VideoDataInputStream {

	private static final String TAG = "MjpegInputStream";
	private static final int FRAME_MAX_LENGTH = 1024000;
	private static final Pattern CONTENT_LENGTH = Pattern.compile("Content-Length:\\s*(\\d+)", Pattern.CASE_INSENSITIVE);
	private byte[] _buffer = new byte[FRAME_MAX_LENGTH];
	private boolean _isNeedReconnect = false;

	public MjpegInputStream(InputStream in) {
		super(new BufferedInputStream(in));
	}

	@Override
	public boolean IsNeedReconnect() {
		synchronized(this) {
			return _isNeedReconnect;
		}
	}

	/**
	 * Blocks for one frame; null when it does not decode. EOF or data that holds no JPEG within
	 * FRAME_MAX_LENGTH bytes ask for a reconnect.
	 */
	@Override
	public Bitmap getCurrentFrame() {
		int length = readFrame();
		if (length < 0) {
			synchronized(this) {
				_isNeedReconnect = true;
			}
			return null;
		}
		return BitmapFactory.decodeByteArray(_buffer, 0, length);
	}

	/**
	 * Leaves one JPEG at the start of _buffer and returns its length, or -1.
	 */
	private int readFrame() {
		try {
			// The part headers, if any, come before the SOI marker.
			StringBuilder header = new StringBuilder();
			int prev = -1;
			int b;
			while (true) {
				// Every byte before the marker, boundary lines included, becomes header text; the
				// final 0xFF is appended too.
				b = read();
				if (b < 0 || header.length() >= FRAME_MAX_LENGTH)
					return -1;
				if (prev == 0xFF && b == 0xD8)
					break;
				header.append((char) b);
				prev = b;
			}
			// The SOI consumed by the scan is put back, so the buffer holds a whole JPEG.
			_buffer[0] = (byte) 0xFF;
			_buffer[1] = (byte) 0xD8;

			Matcher m = CONTENT_LENGTH.matcher(header);
			if (m.find()) {
				int contentLength = Integer.parseInt(m.group(1));
				if (contentLength < 2 || contentLength > FRAME_MAX_LENGTH)
					return -1;
				// Content-Length counts the SOI already stored: a length of 5000 reads 4998 more
				// bytes.
				readFully(_buffer, 2, contentLength - 2);
				return contentLength;
			}

			int length = 2;
			while (true) {
				b = read();
				// Checked before the store, so the index never reaches the buffer's length.
				if (b < 0 || length >= FRAME_MAX_LENGTH)
					return -1;
				_buffer[length++] = (byte) b;
				if (b == 0xD9 && _buffer[length - 2] == (byte) 0xFF)
					return length;
			}
		} catch (Exception e) {
			LogEx.e(TAG, e.toString());
			return -1;
		}
	}
}
