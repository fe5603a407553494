/*
 * Groups the ChannelStreamInfo entries of one channel with the integers streamBegin, streamEnd and
 * streamNum, which Gson reads from the matching JSON keys. The integers are stored as received and
 * are not tied to the size of the list.
 */
package com.drarano.protocol.sunell.bean;

import com.google.gson.annotations.SerializedName;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

public class ChannelStreamInfoList implements Serializable
{
    @SerializedName("streamBegin")
    public int streamBegin;

    @SerializedName("streamEnd")
    public int streamEnd;

    @SerializedName("streamInfos")
    public List<ChannelStreamInfo> streamInfos;

    @SerializedName("streamNum")
    public int streamNum;

    public int getStreamBegin()
    {
        return streamBegin;
    }

    public int getStreamEnd()
    {
        return streamEnd;
    }

    /**
     * Returns a new empty list that is not stored when streamInfos is null, so Collections.sort on
     * the result does no harm, but adding to it changes nothing held here.
     */
    public List<ChannelStreamInfo> getStreamInfos()
    {
        return (streamInfos == null) ? (new ArrayList<ChannelStreamInfo>()) : streamInfos;
    }

    public int getStreamNum()
    {
        return streamNum;
    }

    public void setStreamBegin(int streamBegin)
    {
        this.streamBegin = streamBegin;
    }

    public void setStreamEnd(int streamEnd)
    {
        this.streamEnd = streamEnd;
    }

    public void setStreamInfos(List<ChannelStreamInfo> streamInfos)
    {
        this.streamInfos = streamInfos;
    }

    public void setStreamNum(int streamNum)
    {
        this.streamNum = streamNum;
    }
}
