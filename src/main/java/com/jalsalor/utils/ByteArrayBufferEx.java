/*
 * Byte accumulator with a fixed capacity, built on Apache's ByteArrayBuffer. An append that would
 * pass the capacity is refused whole. Content can be copied out, either all of it or a range, or
 * searched for a byte pattern.
 */
package com.jalsalor.utils;

import java.util.Arrays;

import org.apache.http.util.ByteArrayBuffer;

public class ByteArrayBufferEx {
	private ByteArrayBuffer _buff = null;
	private int _size = 0;
	public ByteArrayBufferEx(int size) {
		_size = size;
		_buff = new ByteArrayBuffer(size);
	}
	
	/**
	 * Uses the platform default charset; returns false and appends nothing when the bytes would
	 * pass the capacity.
	 */
	public boolean appendData(String str) {
		boolean bRet = false;
		byte[] bytes = str.getBytes();
		int len = bytes.length;
        if (_buff.length() + len <= _size) {
        	_buff.append(bytes, 0, len);
        	bRet = true;
        }
        return bRet;
	}

	public boolean appendData(byte[] data, int len) {
		boolean bRet = false;
		if (len > 0 && _buff.length() + len <= _size) {
			_buff.append(data, 0, len);
        	bRet = true;
        }
        return bRet;
	}
	
	public byte[] subdataWithAll() {
		return _buff.toByteArray();
	}
	
	public byte[] subdataWithRange(int begin, int end) {
		if (begin <= end && end <= _buff.length()) {
			return Arrays.copyOfRange(_buff.toByteArray(), begin , end);
		}
		return null;
	}
	
	/**
	 * Returns the start index of the first occurrence of match, or -1. match needs at least one
	 * byte. Example: for data a a b and match a b, the mismatch at index 1 rewinds x to 0, the
	 * loop moves to 1, and 1 is returned.
	 */
	public int findMatch(byte[] match) {
		if (match != null) {
			byte[] target = subdataWithAll();
			int matchIndex = -1, matchTracker = 0;
			byte matchValue = match[matchTracker];
			for (int x = 0; x < target.length; x++) {
				if (matchValue == target[x]) {
					if (matchTracker == 0) {
						matchIndex = x;
					}
					if (matchTracker == match.length - 1) {
						return matchIndex;
					}
					matchValue = match[++matchTracker];
				} else {
					if (matchTracker > 0) {
						// a partial match failed: look again from the byte after its start
						x = matchIndex;
					}
					matchTracker = 0;
					matchIndex = -1;
					matchValue = match[matchTracker];
				}
			}
			// only a partial match remains at the end of the data
			return -1;
		}
		return -1;
	}

	public int length() {
		return _buff.length();
	}
	
	public void clearData() {
		_buff.clear();
	}
}
