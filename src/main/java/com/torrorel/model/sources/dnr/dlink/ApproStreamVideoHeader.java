/*
 * Decodes the fixed 128-byte header that precedes a video frame into public fields. setHeader
 * walks the received bytes front to back with one running index, in the same order the fields are
 * declared. It reads 32-bit and 16-bit little-endian values and one 64-byte name. A caller creates
 * an instance, calls setHeader and reads the fields only after it returns true; a false return
 * leaves every field as it was.
 */
package com.torrorel.model.sources.dnr.dlink;

import java.io.UnsupportedEncodingException;
import java.util.Arrays;

public class ApproStreamVideoHeader {
	/**
	 * Frame-type codes whose ids equal the matching _VIDEOFMT_ constants: 0x65 is 101, on through
	 * 0x6A, which is 106.
	 */
	public enum VideoFrameType
	{
		VIDEOFMT_MPEG4I(0x65), 
		VIDEOFMT_MPEG4P(0x66),
		VIDEOFMT_MPEG4B(0x67),
		VIDEOFMT_H264I(0x68),
		VIDEOFMT_H264P(0x69),
		VIDEOFMT_JPEG(0x6A);

		VideoFrameType(int id) {
			this.id = id;
		}

		final int id;
		public int getType() { return id; }
	};

	/**
	 * The reads in setHeader add up to exactly this length: seven 32-bit fields give 28 bytes, six
	 * 16-bit date fields 12, then the name format and name 4 + 64, then 4 + 6 + 4 + 2 + 4 for the
	 * rest.
	 */
	public static final int _VIDEO_HEADER_LENGTH = 128;
	public static final int _STREAM_VIDEO	= -218038272; // = 0xF3010000
	public static final int _VIDEOFMT_MPEG4I = 101;
	public static final int _VIDEOFMT_MPEG4P = 102;
	public static final int _VIDEOFMT_MPEG4B = 103;
	public static final int _VIDEOFMT_H264I	 = 104;
	public static final int _VIDEOFMT_H264P	 = 105;
	public static final int _VIDEOFMT_JPEG	 = 106;
	
	public long lHdrID;			///< Header ID : _STREAM_VIDEO
	public long lHdrLength;		///< Header length
	public long lDataLength;		///< Data content length
	public long lSequenceNumber;
	public long lStatus;			///< Video format : _VIDEOFMT_MPEG4, etc.
	public long lTimeSec;		///< Video frame's time stamp : Second unit
	public long lTimeUSec;		///< Video frame's time stamp : Micro-second unit
	
	/**
	 * Each 16-bit field is held in an int and always comes out between 0 and 65535, since both of
	 * its bytes are masked.
	 */
	public int sLocalYear;
	public int sLocalMonth;
	public int sLocalDay;
	public int sLocalHour;
	public int sLocalMinute;
	public int sLocalSecond;
	
	public long lNameFmt;
	public String strName; 		///< name - 64 bytes
	public long lCodingType;
	public int sDevID;
	public int sWidth;
	public int sHeight;
	public long lPlaySpeed;
	
	public int sAlarmStatus;
	public long lDataCheckSum;
	
	public ApproStreamVideoHeader()
	{
		;
	}
	
	/**
	 * Returns false without reading anything when fewer than 128 bytes are given, and ignores any
	 * bytes after the header. Offsets are fixed by read order, so adding, removing or reordering a
	 * field shifts every read after it.
	 */
	public boolean setHeader(byte[] bytesRecive) {
		
		if (bytesRecive.length < _VIDEO_HEADER_LENGTH)
			return false;
		
		int i = 0;
		// Each byte is masked with 0xFF so it counts as 0..255 rather than as a signed value, and
		// the first byte is the lowest: bytes 80 00 00 00 give 128. The sum is built as an int and
		// then widened to long, so a top byte of 0x80 or more gives a negative long, the same sign
		// as the int constant _STREAM_VIDEO.
		lHdrID = (bytesRecive[i++]&0xFF)|((bytesRecive[i++]&0xFF)<<8)|((bytesRecive[i++]&0xFF)<<16)|((bytesRecive[i++]&0xFF)<<24);			///< Header ID : _STREAM_VIDEO
		lHdrLength = (bytesRecive[i++]&0xFF)|((bytesRecive[i++]&0xFF)<<8)|((bytesRecive[i++]&0xFF)<<16)|((bytesRecive[i++]&0xFF)<<24);		///< Header length
		lDataLength = (bytesRecive[i++]&0xFF)|((bytesRecive[i++]&0xFF)<<8)|((bytesRecive[i++]&0xFF)<<16)|((bytesRecive[i++]&0xFF)<<24);		///< Data content length
		lSequenceNumber = (bytesRecive[i++]&0xFF)|((bytesRecive[i++]&0xFF)<<8)|((bytesRecive[i++]&0xFF)<<16)|((bytesRecive[i++]&0xFF)<<24);

		lStatus = (bytesRecive[i++]&0xFF)|((bytesRecive[i++]&0xFF)<<8)|((bytesRecive[i++]&0xFF)<<16)|((bytesRecive[i++]&0xFF)<<24);			///< Video format : _VIDEOFMT_MPEG4, etc.
		lTimeSec = (bytesRecive[i++]&0xFF)|((bytesRecive[i++]&0xFF)<<8)|((bytesRecive[i++]&0xFF)<<16)|((bytesRecive[i++]&0xFF)<<24);		///< Video frame's time stamp : Second unit
		lTimeUSec = (bytesRecive[i++]&0xFF)|((bytesRecive[i++]&0xFF)<<8)|((bytesRecive[i++]&0xFF)<<16)|((bytesRecive[i++]&0xFF)<<24);		///< Video frame's time stamp : Micro-second unit

		sLocalYear = (bytesRecive[i++]&0xFF)|((bytesRecive[i++]&0xFF)<<8);
		sLocalMonth = (bytesRecive[i++]&0xFF)|((bytesRecive[i++]&0xFF)<<8);
		sLocalDay = (bytesRecive[i++]&0xFF)|((bytesRecive[i++]&0xFF)<<8);
		sLocalHour = (bytesRecive[i++]&0xFF)|((bytesRecive[i++]&0xFF)<<8);
		sLocalMinute = (bytesRecive[i++]&0xFF)|((bytesRecive[i++]&0xFF)<<8);
		sLocalSecond = (bytesRecive[i++]&0xFF)|((bytesRecive[i++]&0xFF)<<8);
	
		lNameFmt = (bytesRecive[i++]&0xFF)|((bytesRecive[i++]&0xFF)<<8)|((bytesRecive[i++]&0xFF)<<16)|((bytesRecive[i++]&0xFF)<<24);
		try { 
			// All 64 bytes are decoded, so any zero padding after the name stays in the string as
			// U+0000 characters.
			strName = new String( Arrays.copyOfRange(bytesRecive, i, i+64), "utf-8");
			i += 64;
		} 
		catch (UnsupportedEncodingException e) { 
			e.printStackTrace(); 
		}
		lCodingType = (bytesRecive[i++]&0xFF)|((bytesRecive[i++]&0xFF)<<8)|((bytesRecive[i++]&0xFF)<<16)|((bytesRecive[i++]&0xFF)<<24);
		sDevID = (bytesRecive[i++]&0xFF)|((bytesRecive[i++]&0xFF)<<8);
		sWidth = (bytesRecive[i++]&0xFF)|((bytesRecive[i++]&0xFF)<<8);
		sHeight = (bytesRecive[i++]&0xFF)|((bytesRecive[i++]&0xFF)<<8);
		lPlaySpeed = (bytesRecive[i++]&0xFF)|((bytesRecive[i++]&0xFF)<<8)|((bytesRecive[i++]&0xFF)<<16)|((bytesRecive[i++]&0xFF)<<24);
		
		sAlarmStatus = (bytesRecive[i++]&0xFF)|((bytesRecive[i++]&0xFF)<<8);
		// This last read ends at offset 128, the bound checked at the start, so the length check
		// keeps every read inside the array.
		lDataCheckSum = (bytesRecive[i++]&0xFF)|((bytesRecive[i++]&0xFF)<<8)|((bytesRecive[i++]&0xFF)<<16)|((bytesRecive[i++]&0xFF)<<24);

		return true;
	}

}
