/*
 * Wraps a channel listing that Gson decodes: the integers channelBegin, channelEnd, channelNum and
 * channelBinded, plus the ChannelInfo entries themselves. The integers are stored as received and
 * are not compared with the list length, and an absent integer key leaves 0.
 */
package com.drarano.protocol.sunell.bean;

import com.google.gson.annotations.SerializedName;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

public class ChannelInfoList implements Serializable
{
    @SerializedName("channelBegin")
    public int channelBegin;

    @SerializedName("channelBinded")
    public int channelBinded;

    @SerializedName("channelEnd")
    public int channelEnd;

    @SerializedName("channelInfos")
    public List<ChannelInfo> channelInfos;

    @SerializedName("channelNum")
    public int channelNum;

    public int getChannelBegin()
    {
        return channelBegin;
    }

    public int getChannelBinded()
    {
        return channelBinded;
    }

    public int getChannelEnd()
    {
        return channelEnd;
    }

    /**
     * The empty list returned for a null field is new on each call and is not kept, so items added
     * to it are lost; use setChannelInfos to attach a list.
     */
    public List<ChannelInfo> getChannelInfos()
    {
        return (channelInfos == null) ? (new ArrayList<ChannelInfo>()) : channelInfos;
    }

    public int getChannelNum()
    {
        return channelNum;
    }

    public void setChannelBegin(int channelBegin)
    {
        this.channelBegin = channelBegin;
    }

    public void setChannelBinded(int channelBinded)
    {
        this.channelBinded = channelBinded;
    }

    public void setChannelEnd(int channelEnd)
    {
        this.channelEnd = channelEnd;
    }

    public void setChannelInfos(List<ChannelInfo> channelInfos)
    {
        this.channelInfos = channelInfos;
    }

    public void setChannelNum(int channelNum)
    {
        this.channelNum = channelNum;
    }
}
