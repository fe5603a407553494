/*
 * Integer codes for media formats. Video codes are 1 to 4 on a zero base, while audio codes add 1
 * to 8 to the 0xF000 base, e.g. AAC is 0xF004, so a nonzero (type & 0xF000) marks an audio code.
 */
package com.torrorel.model.sources;

public class MediaType {
    public final static int _VideoType = 0;
    public final static int _VideoTypeUnknown = _VideoType | 0x01;
    public final static int _VideoTypeMJPEG = _VideoType | 0x02;
	public final static int _VideoTypeMPEG4 = _VideoType | 0x03;
	public final static int _VideoTypeH264 = _VideoType | 0x04;

	public final static int _AudioType = 0xF000;
    public final static int _AudioTypeUnknown = _AudioType | 0x01;
	public final static int _AudioTypePCM = _AudioType | 0x02;
    public final static int _AudioTypeADPCM = _AudioType | 0x03;
 	public final static int _AudioTypeAAC = _AudioType | 0x04;
	public final static int _AudioTypeAMR = _AudioType | 0x05;
    public final static int _AudioTypeG711u = _AudioType | 0x06;
    public final static int _AudioTypeG711a = _AudioType | 0x07;
    public final static int _AudioTypeg726= _AudioType | 0x08;
}
