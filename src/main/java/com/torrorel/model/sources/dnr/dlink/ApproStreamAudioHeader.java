/*
 * Decodes the fixed 48-byte header that precedes an audio frame into public fields, which callers
 * read after setHeader returns true. setHeader reads little-endian 32-bit values at fixed offsets
 * from the start of the array, except for the two 16-bit fields sDevID and sChannel. The enum and
 * the _AUDIOFMT_ constants carry the same coding-type numbers, so lCodingType can be matched
 * against either.
 */
package com.torrorel.model.sources.dnr.dlink;

public class ApproStreamAudioHeader {

	public enum AudioFrameType {
		AUDIOFMT_G711u(0xc9),
		AUDIOFMT_G711a(0xca),
		AUDIOFMT_G726(0xcb),
		AUDIOFMT_AAC(0xcc),
		AUDIOFMT_AMR(0xcd),
		AUDIOFMT_PCM(0xce);
		
		final int id;
		AudioFrameType(int i) {
			id = i;
		}
		public int getType() {
			return id;
		}
	}	
	
	/**
	 * This is the minimum array length setHeader accepts; the last field, lDataCheckSum, ends at
	 * byte 47.
	 */
	public static final int _AUDIO_HEADER_LENGTH = 48;

	public static final int _STREAM_AUDIO = 0xf9010000;

	// AudioFrameType
	public static final int _AUDIOFMT_G711u = 0xc9;
	public static final int _AUDIOFMT_G711a = 0xca;
	public static final int _AUDIOFMT_G726 = 0xcb;
	public static final int _AUDIOFMT_AAC = 0xcc;
	public static final int _AUDIOFMT_AMR = 0xcd;
	public static final int _AUDIOFMT_PCM = 0xce;

	public long lHdrID; // _STREAM_AUDIO
	public long lHdrLength;
	public long lDataLength;
	public long lSequenceNumber;
	public long lStatus;
	public long lTimeSec; // in second
	public long lTimeUSec;
	public long lCodingType; // AudioFrameType
	public int sDevID;
	public int sChannel;
	public long lSampleRate;
	public long lSampleBits;
	public long lDataCheckSum;

	public ApproStreamAudioHeader() {
	}

	/**
	 * Returns false without touching any field when b holds fewer than 48 bytes, and a null b
	 * throws NullPointerException. Bytes past 48 are ignored, and no field is checked, so lHdrID
	 * is not compared with _STREAM_AUDIO here. Example: bytes 0x40 0x1F 0x00 0x00 at offset 36
	 * give lSampleRate = 0x1F40 = 8000.
	 */
	public boolean setHeader(byte[] b) {
		int offset = 0;

		if (b.length < _AUDIO_HEADER_LENGTH)
			return false;

		// The top-byte term is an int, so when byte 3 has its high bit set the term is negative
		// and sign-extends when ORed into the long. Bytes 00 00 00 80 therefore give -2147483648,
		// and the same holds for every 32-bit field below.
		lHdrID = ((b[offset]) & 0x000000FF);
		lHdrID |= ((b[offset + 1] << 8) & 0x0000FF00);
		lHdrID |= ((b[offset + 2] << 16) & 0x00FF0000);
		lHdrID |= ((b[offset + 3] << 24) & 0xFF000000);

		lHdrLength = ((b[offset + 4]) & 0x000000FF);
		lHdrLength |= ((b[offset + 5] << 8) & 0x0000FF00);
		lHdrLength |= ((b[offset + 6] << 16) & 0x00FF0000);
		lHdrLength |= ((b[offset + 7] << 24) & 0xFF000000);


		lDataLength = ((b[offset + 8]) & 0x000000FF);
		lDataLength |= ((b[offset + 9] << 8) & 0x0000FF00);
		lDataLength |= ((b[offset + 10] << 16) & 0x00FF0000);
		lDataLength |= ((b[offset + 11] << 24) & 0xFF000000);

		lSequenceNumber = ((b[offset + 12]) & 0x000000FF);
		lSequenceNumber |= ((b[offset + 13] << 8) & 0x0000FF00);
		lSequenceNumber |= ((b[offset + 14] << 16) & 0x00FF0000);
		lSequenceNumber |= ((b[offset + 15] << 24) & 0xFF000000);

		lStatus = ((b[offset + 16]) & 0x000000FF);
		lStatus |= ((b[offset + 17] << 8) & 0x0000FF00);
		lStatus |= ((b[offset + 18] << 16) & 0x00FF0000);
		lStatus |= ((b[offset + 19] << 24) & 0xFF000000);

		lTimeSec = ((b[offset + 20]) & 0x000000FF);
		lTimeSec |= ((b[offset + 21] << 8) & 0x0000FF00);
		lTimeSec |= ((b[offset + 22] << 16) & 0x00FF0000);
		lTimeSec |= ((b[offset + 23] << 24) & 0xFF000000);

		lTimeUSec = ((b[offset + 24]) & 0x000000FF);
		lTimeUSec |= ((b[offset + 25] << 8) & 0x0000FF00);
		lTimeUSec |= ((b[offset + 26] << 16) & 0x00FF0000);
		lTimeUSec |= ((b[offset + 27] << 24) & 0xFF000000);

		lCodingType = ((b[offset + 28]) & 0x000000FF);
		lCodingType |= ((b[offset + 29] << 8) & 0x0000FF00);
		lCodingType |= ((b[offset + 30] << 16) & 0x00FF0000);
		lCodingType |= ((b[offset + 31] << 24) & 0xFF000000);

		// Each of the two 16-bit fields, at bytes 32-33 and 34-35, is masked to its low 16 bits,
		// so it always lies between 0 and 65535.
		sDevID = ((b[offset + 32]) & 0x000000FF);
		sDevID |= ((b[offset + 33] << 8) & 0x0000FF00);

		sChannel = ((b[offset + 34]) & 0x000000FF);
		sChannel |= ((b[offset + 35] << 8) & 0x0000FF00);

		lSampleRate = ((b[offset + 36]) & 0x000000FF);
		lSampleRate |= ((b[offset + 37] << 8) & 0x0000FF00);
		lSampleRate |= ((b[offset + 38] << 16) & 0x00FF0000);
		lSampleRate |= ((b[offset + 39] << 24) & 0xFF000000);

		lSampleBits = ((b[offset + 40]) & 0x000000FF);
		lSampleBits |= ((b[offset + 41] << 8) & 0x0000FF00);
		lSampleBits |= ((b[offset + 42] << 16) & 0x00FF0000);
		lSampleBits |= ((b[offset + 43] << 24) & 0xFF000000);

		lDataCheckSum = ((b[offset + 44]) & 0x000000FF);
		lDataCheckSum |= ((b[offset + 45] << 8) & 0x0000FF00);
		lDataCheckSum |= ((b[offset + 46] << 16) & 0x00FF0000);
		lDataCheckSum |= ((b[offset + 47] << 24) & 0xFF000000);

		return true;
	}
}
