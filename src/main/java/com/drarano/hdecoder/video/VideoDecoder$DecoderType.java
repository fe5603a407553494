/*
 * Video decoder type values UNKNOWN, MJPEG, H264 and H265; ordinal() follows this declaration
 * order.
 */
package com.drarano.hdecoder.video;

public enum VideoDecoder$DecoderType
{
    UNKNOWN, MJPEG, H264, H265,
}
