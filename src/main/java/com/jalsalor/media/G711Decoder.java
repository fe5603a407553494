/*
 * Binds three static native decode methods, loaded from the G711Decoder library when the class
 * initializes.
 */
package com.jalsalor.media;

public class G711Decoder {
	static{
		System.loadLibrary("G711Decoder");
	}

	public native static short Decode711a(short[] out, byte[] in, int sampleCount);
	public native static short Decode711u(short[] out, byte[] in, int sampleCount);
	public native static short Decode711u2(byte[] out, byte[] in, int sampleCount);

}
