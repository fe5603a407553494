/*
 * Describes one channel as Gson decodes it: identity and hardware strings, protocol and status
 * codes, a follow-up URL and a nested ChannelStreamInfoList. String getters turn a missing value
 * into "", while getStreamInfoList passes the nested object through unchanged.
 */
package com.drarano.protocol.sunell.bean;

import com.google.gson.annotations.SerializedName;

import java.io.Serializable;

public class ChannelInfo implements Serializable
{
    /**
     * Named values for comparing with getChannelProtocol(); a value outside these two is stored as
     * received.
     */
    public static final int PROTOCOL_ONVIF = 1;
    public static final int PROTOCOL_PRIVATE = 2;

    @SerializedName("channelFirmware")
    public String channelFirmware;

    @SerializedName("channelHardware")
    public String channelHardware;

    @SerializedName("channelId")
    public String channelId;

    @SerializedName("channelModel")
    public String channelModel;

    @SerializedName("channelName")
    public String channelName;

    /**
     * This is a primitive int, so an absent channelProtocol key leaves 0, which matches neither
     * constant above.
     */
    @SerializedName("channelProtocol")
    public int channelProtocol;

    @SerializedName("channelStatus")
    public int channelStatus;

    /**
     * The field name keeps the JSON key's underscore, which is why its getter and setter are named
     * getNext_channelURL and setNext_channelURL.
     */
    @SerializedName("next_channelURL")
    public String next_channelURL;

    @SerializedName("streamInfoList")
    public ChannelStreamInfoList streamInfoList;

    public String getChannelFirmware()
    {
        return (channelFirmware == null) ? "" : channelFirmware;
    }

    public String getChannelHardware()
    {
        return (channelHardware == null) ? "" : channelHardware;
    }

    public String getChannelId()
    {
        return (channelId == null) ? "" : channelId;
    }

    public String getChannelModel()
    {
        return (channelModel == null) ? "" : channelModel;
    }

    public String getChannelName()
    {
        return (channelName == null) ? "" : channelName;
    }

    public int getChannelProtocol()
    {
        return channelProtocol;
    }

    public int getChannelStatus()
    {
        return channelStatus;
    }

    public String getNext_channelURL()
    {
        return (next_channelURL == null) ? "" : next_channelURL;
    }

    /**
     * Unlike the string getters, this one has no fallback, so it returns null when the JSON lacked
     * streamInfoList; guard against null before calling getStreamInfos() on the result.
     */
    public ChannelStreamInfoList getStreamInfoList()
    {
        return streamInfoList;
    }

    public void setChannelFirmware(String channelFirmware)
    {
        this.channelFirmware = channelFirmware;
    }

    public void setChannelHardware(String channelHardware)
    {
        this.channelHardware = channelHardware;
    }

    public void setChannelId(String channelId)
    {
        this.channelId = channelId;
    }

    public void setChannelModel(String channelModel)
    {
        this.channelModel = channelModel;
    }

    public void setChannelName(String channelName)
    {
        this.channelName = channelName;
    }

    public void setChannelProtocol(int channelProtocol)
    {
        this.channelProtocol = channelProtocol;
    }

    public void setChannelStatus(int channelStatus)
    {
        this.channelStatus = channelStatus;
    }

    public void setNext_channelURL(String next_channelURL)
    {
        this.next_channelURL = next_channelURL;
    }

    public void setStreamInfoList(ChannelStreamInfoList streamInfoList)
    {
        this.streamInfoList = streamInfoList;
    }
}
