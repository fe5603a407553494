/*
 * Describes one stream of a channel as Gson decodes it: an encoder code, an id, a width and
 * height, and a follow-up URL. Its natural order is by width alone, so a list of streams sorts
 * from narrowest to widest.
 */
package com.drarano.protocol.sunell.bean;

import com.google.gson.annotations.SerializedName;

import java.io.Serializable;

public class ChannelStreamInfo implements Serializable, Comparable<ChannelStreamInfo>
{
    @SerializedName("next_streamURL")
    public String next_streamURL;

    @SerializedName("streamEncoder")
    public int streamEncoder;

    @SerializedName("streamHeight")
    public int streamHeight;

    @SerializedName("streamId")
    public int streamId;

    @SerializedName("streamWidth")
    public int streamWidth;

    /**
     * Subtracts the widths: 1920 against 1280 gives 640, so the 1920 stream sorts after the 1280
     * one. Equal widths give 0 whatever the heights, so such streams keep their relative order
     * under a stable sort such as Collections.sort.
     */
    public int compareTo(ChannelStreamInfo info)
    {
        return streamWidth - info.getStreamWidth();
    }

    public String getNext_streamURL()
    {
        return (next_streamURL == null) ? "" : next_streamURL;
    }

    public int getStreamEncoder()
    {
        return streamEncoder;
    }

    public int getStreamHeight()
    {
        return streamHeight;
    }

    public int getStreamId()
    {
        return streamId;
    }

    public int getStreamWidth()
    {
        return streamWidth;
    }

    public void setNext_streamURL(String next_streamURL)
    {
        this.next_streamURL = next_streamURL;
    }

    public void setStreamEncoder(int streamEncoder)
    {
        this.streamEncoder = streamEncoder;
    }

    public void setStreamHeight(int streamHeight)
    {
        this.streamHeight = streamHeight;
    }

    public void setStreamId(int streamId)
    {
        this.streamId = streamId;
    }

    public void setStreamWidth(int streamWidth)
    {
        this.streamWidth = streamWidth;
    }
}
