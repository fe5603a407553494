/*
 * Splits ADTS byte runs into frames and decodes them one at a time into 16-bit PCM, using one
 * JCodec decoder held in static fields. decode parses each header and builds a new decoder
 * whenever the packed configuration changes; it then records the size, rate and channel count that
 * the getters return. Callers decode, check for 0, then read the getters.
 */
package com.jalsalor.media;

import org.jcodec.codecs.aac.ADTSParser;
import org.jcodec.common.AudioFormat;
import org.jcodec.common.model.AudioBuffer;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;

/**
 * Decodes ADTS-framed AAC through JCodec's AAC decoder. All state is static and shared: the format
 * getters describe the last frame that decode accepted.
 */
public class AACDecoder {
	/**
	 * Built from the first frame of each configuration and set to null after any failure.
	 */
	private static org.jcodec.codecs.aac.AACDecoder _decoder = null;
	// Object type, sampling index and channel configuration of the frame _decoder was made for.
	private static int _config = -1;
	
	private static int _decodedSize = 0;
	private static int _sampleRate = 0;
	private static int _channels = 0;
	
	/**
	 * Loads nothing: the decoder is made from the first frame's ADTS header, so calling this again
	 * does nothing.
	 */
	public static void init() {
	}
	
	/**
	 * Splits concatenated ADTS frames: writes each frame's length in bytes into frameSizes and
	 * returns how many were written. Stops at the first byte that is not a sync word.
	 */
	public static int peek(byte[] data, int len, short[] frameSizes) {
		int count = 0;
		int pos = 0;
		// Only the 7-byte fixed header must lie inside len; the frame body need not, so the last
		// size written may run past the data.
		while(pos + 7 <= len && count < frameSizes.length) {
			if((data[pos] & 0xFF) != 0xFF || (data[pos + 1] & 0xF0) != 0xF0)
				break;
			// The 13-bit ADTS frame_length, header included, spans bytes 3 to 5: bytes 01 20 00
			// there give 2048 + 256 + 0 = 2304.
			int frameLen = ((data[pos + 3] & 0x03) << 11) | ((data[pos + 4] & 0xFF) << 3) | ((data[pos + 5] & 0xE0) >> 5);
			// A length below the header size would keep pos from moving forward, so it ends the
			// scan.
			if(frameLen < 7)
				break;
			frameSizes[count++] = (short)frameLen;
			pos += frameLen;
		}
		return count;
	}
	
	/**
	 * Decodes one ADTS frame into interleaved 16-bit samples; 0 means success. Samples that do not
	 * fit into pcmOut are dropped, whole sample frames at a time.
	 */
	public static synchronized int decode(byte[] frame, int len, short[] pcmOut) {
		try {
			ADTSParser.Header header = ADTSParser.read(ByteBuffer.wrap(frame, 0, len));
			if(header == null)
				return -1;
			// Packs the three header fields into one int: object type 2, index 4 and channel
			// config 2 give 0x242.
			int config = (header.getObjectType() << 8) | (header.getSamplingIndex() << 4) | header.getChanConfig();
			if(_decoder == null || config != _config) {
				_decoder = new org.jcodec.codecs.aac.AACDecoder(ByteBuffer.wrap(frame, 0, len));
				_config = config;
			}
			AudioBuffer buffer = _decoder.decodeFrame(ByteBuffer.wrap(frame, 0, len), null);
			AudioFormat format = buffer.getFormat();
			int channels = format.getChannels();
			int count = Math.min(buffer.getData().remaining() / 2, pcmOut.length);
			// Rounds down to whole sample frames: 1001 free slots with 2 channels keep 1000.
			count -= count % channels;
			buffer.getData().order(ByteOrder.LITTLE_ENDIAN).asShortBuffer().get(pcmOut, 0, count);
			_decodedSize = count;
			_sampleRate = format.getSampleRate();
			_channels = channels;
		} catch (Exception e) {
			e.printStackTrace();
			// The next frame starts over with a new decoder.
			_decoder = null;
			return -1;
		}
		return 0;
	}
	
	/** Samples (not bytes) that the last successful decode wrote. */
	public static int getDecodedSize() {
		return _decodedSize;
	}
	
	public static int getSampleRate() {
		return _sampleRate;
	}
	
	/** Bits per sample of the decoded PCM. */
	public static int getSamples() {
		return 16;
	}
	
	public static int getChannels() {
		return _channels;
	}
}
