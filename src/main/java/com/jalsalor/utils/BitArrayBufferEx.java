/*
 * Stores bits in a byte array, bit i in byte i/8 at position i%8 from the least significant end,
 * so bit 10 uses mask 0x04 in byte 1.
 */
package com.jalsalor.utils;

public class BitArrayBufferEx {
	private final byte[] array;
	private int _size = 0;
	public BitArrayBufferEx(int size) {
		array = new byte[size];
		_size = size;
	}

	public BitArrayBufferEx(byte[] array) {
		this.array = array;
		_size = array.length;
	}

	public void setBit(int bitIndex, boolean bit) {
		if (bit) {
			array[bitIndex / 8] |= 1 << bitIndex % 8;
		} else {
			array[bitIndex / 8] &= ~(1 << bitIndex % 8);
		}
	}

	public boolean isBitSet(int bitIndex) {
		return ((array[bitIndex / 8] >> (bitIndex % 8)) & 1) == 1;
	}

	public void resetBits() {
		for (int i = 0; i < _size; i++) {
			array[i] = 0;
		}
	}
}
