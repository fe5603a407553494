/*
 * Mutable holder for one playback source and its settings, defaulting to an empty url and path,
 * volume and brightness of 50, H264 decoding without hardware, and a streaming source.
 */
package com.drarano.media.ui;

import com.drarano.hdecoder.video.VideoDecoder$DecoderType;

public class MediaData {
	public enum PictureType {JPEG, PNG};
	public enum SourceType {STREAMING, FILE, INPUTSTREAM, FILE_EX};

	public String url = "";
	public String path = "";
	public int volume = 50;
	public int brightness = 50;
	public int channel;
	public VideoDecoder$DecoderType decoderType = VideoDecoder$DecoderType.H264;
	public SourceType sourceType = SourceType.STREAMING;
	public boolean useHardwareDecode = false;
}
