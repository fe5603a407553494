/*
 * getCurrentFrame asks readUnit where the next access unit begins in _buffer, decodes the bytes
 * before that point, moves the rest to the front and rescans from 0. readUnit keeps _scan and
 * _hasSlice across reads, so bytes already checked are not checked again.
 */
package com.torrorel.model.sources;

import android.graphics.Bitmap;

import com.jalsalor.media.VideoDecoder;
import com.jalsalor.utils.LogEx;

import java.io.IOException;
import java.io.InputStream;
import java.util.Arrays;

/**
 * Framing: raw H.264 Annex-B, each NAL after a 00 00 00 01 start code, access units back to back.
 * <p>
 * Splits the iSap H.264 stream into access units and decodes each one. A unit ends where the next
 * one begins: at an SEI, SPS, PPS or access unit delimiter, or at a slice whose first_mb_in_slice
 * is 0, once the unit already holds a slice. A unit is therefore only decoded when the start of the
 * next one has arrived, or at EOF.
 */
public class iSapH264InputStream extends VideoDataInputStream {

	private static final String TAG = "iSapH264InputStream";
	private static final int FRAME_MAX_LENGTH = 1024000;
	private VideoDecoder _codec = null;
	private byte[] _buffer = new byte[FRAME_MAX_LENGTH];
	// Bytes held in _buffer; the unit being gathered starts at 0.
	private int _length = 0;
	// Where the search for the next start code goes on.
	private int _scan = 0;
	/**
	 * Whether the unit being gathered already holds a slice; cleared with each new unit.
	 */
	private boolean _hasSlice = false;
	private boolean _isNeedReconnect = false;

	public iSapH264InputStream(InputStream in, VideoDecoder codec) {
		super(in);
		_codec = codec;
	}

	@Override
	public boolean IsNeedReconnect() {
		synchronized(this) {
			return _isNeedReconnect;
		}
	}

	@Override
	public Bitmap getCurrentFrame() {
		Bitmap bm = null;
		try {
			int end = readUnit();
			if (end < 0) {
				// EOF: what is held is the last unit.
				synchronized(this) {
					_isNeedReconnect = true;
				}
				end = _length;
			}
			// Decodes a copy, because the shift below overwrites the front of _buffer; an end of 0
			// means nothing was gathered.
			if (end > 0 && _codec != null)
				bm = _codec.decodeVideo(Arrays.copyOf(_buffer, end), VideoDecoder.VideoType.VideoTypeH264);
			// Keeps the start of the next unit: with 9000 bytes held and end 6000, bytes 6000 to
			// 8999 move to 0 and _length becomes 3000.
			System.arraycopy(_buffer, end, _buffer, 0, _length - end);
			_length -= end;
			// The rescan meets the next unit's first slice again and, with _hasSlice false, counts
			// it without ending the unit.
			_scan = 0;
			_hasSlice = false;
		} catch (Exception e) {
			LogEx.e(TAG, e.toString());
			synchronized(this) {
				_isNeedReconnect = true;
			}
		}
		return bm;
	}

	/**
	 * Reads until the next unit starts and returns where; -1 at EOF. A unit longer than
	 * FRAME_MAX_LENGTH throws.
	 */
	private int readUnit() throws IOException {
		while (true) {
			// A start code 00 00 01 at i is followed by the NAL header at i+3 and, for a slice, the
			// byte whose top bit set means first_mb_in_slice is 0.
			for (; _scan + 4 < _length; _scan++) {
				if (_buffer[_scan] != 0 || _buffer[_scan + 1] != 0 || _buffer[_scan + 2] != 1)
					continue;
				int type = _buffer[_scan + 3] & 0x1F;
				boolean begins = false;
				if (type == 1 || type == 5) {
					begins = _hasSlice && (_buffer[_scan + 4] & 0x80) != 0;
					_hasSlice = true;
				} else if (type >= 6 && type <= 9) {
					begins = _hasSlice;
				}
				if (begins) {
					// The zero before a 4-byte start code belongs to the next unit.
					return (_scan > 0 && _buffer[_scan - 1] == 0) ? _scan - 1 : _scan;
				}
				// Together with the loop's increment, this steps past the three start-code bytes
				// to the NAL header.
				_scan += 2;
			}
			if (_length == _buffer.length)
				throw new IOException("access unit longer than " + FRAME_MAX_LENGTH);
			int n = read(_buffer, _length, _buffer.length - _length);
			if (n < 0)
				return -1;
			_length += n;
		}
	}

	@Override
	public void close() throws IOException {
		super.close();
		_codec.destory();
		_codec = null;
	}
}
