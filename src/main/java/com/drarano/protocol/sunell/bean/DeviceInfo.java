/*
 * Holds a device's identity, capacity and version data as Gson decodes it. Every field is a
 * String, including the counts of alarm, audio, channel and disk units, and every getter replaces
 * null with "", so a field absent from the JSON reads as an empty string rather than null.
 */
package com.drarano.protocol.sunell.bean;

import com.google.gson.annotations.SerializedName;

import java.io.Serializable;

public class DeviceInfo implements Serializable
{
    /**
     * The counts arrive as text, so callers must parse them; Integer.parseInt on a getter's result
     * throws NumberFormatException when the key was missing, because the getter then returns "".
     */
    @SerializedName("alarmInNum")
    public String alarmInNum;

    @SerializedName("alarmOutNum")
    public String alarmOutNum;

    @SerializedName("audioInNum")
    public String audioInNum;

    @SerializedName("audioOutNum")
    public String audioOutNum;

    @SerializedName("channelNum")
    public String channelNum;

    /**
     * Several field names differ from their JSON keys: softwareVer fills firmwareVersion,
     * hardwareVer fills hardwareVersion, deviceID fills id, kernelVer fills kernelVersion,
     * manufacturerID fills manufacturer, deviceName fills name, sn fills serialNumber, deviceType
     * fills type and ubootVer fills uBootVersion. Gson matches only the annotated key, so a JSON
     * member named firmwareVersion would be ignored.
     */
    @SerializedName("softwareVer")
    public String firmwareVersion;

    @SerializedName("hardwareVer")
    public String hardwareVersion;

    @SerializedName("hddNum")
    public String hddNum;

    @SerializedName("deviceID")
    public String id;

    @SerializedName("kernelVer")
    public String kernelVersion;

    @SerializedName("manufacturerID")
    public String manufacturer;

    @SerializedName("deviceName")
    public String name;

    @SerializedName("sn")
    public String serialNumber;

    @SerializedName("deviceType")
    public String type;

    @SerializedName("ubootVer")
    public String uBootVersion;

    public String getAlarmInNum()
    {
        return (alarmInNum == null) ? "" : alarmInNum;
    }

    public String getAlarmOutNum()
    {
        return (alarmOutNum == null) ? "" : alarmOutNum;
    }

    public String getAudioInNum()
    {
        return (audioInNum == null) ? "" : audioInNum;
    }

    public String getAudioOutNum()
    {
        return (audioOutNum == null) ? "" : audioOutNum;
    }

    public String getChannelNum()
    {
        return (channelNum == null) ? "" : channelNum;
    }

    public String getFirmwareVersion()
    {
        return (firmwareVersion == null) ? "" : firmwareVersion;
    }

    public String getHardwareVersion()
    {
        return (hardwareVersion == null) ? "" : hardwareVersion;
    }

    public String getHddNum()
    {
        return (hddNum == null) ? "" : hddNum;
    }

    public String getId()
    {
        return (id == null) ? "" : id;
    }

    public String getKernelVersion()
    {
        return (kernelVersion == null) ? "" : kernelVersion;
    }

    public String getManufacturer()
    {
        return (manufacturer == null) ? "" : manufacturer;
    }

    public String getName()
    {
        return (name == null) ? "" : name;
    }

    public String getSerialNumber()
    {
        return (serialNumber == null) ? "" : serialNumber;
    }

    public String getType()
    {
        return (type == null) ? "" : type;
    }

    public String getuBootVersion()
    {
        return (uBootVersion == null) ? "" : uBootVersion;
    }

    /**
     * Setters store null as given, and the matching getter then still reports "", so a cleared
     * field and an absent one look the same to callers.
     */
    public void setAlarmInNum(String alarmInNum)
    {
        this.alarmInNum = alarmInNum;
    }

    public void setAlarmOutNum(String alarmOutNum)
    {
        this.alarmOutNum = alarmOutNum;
    }

    public void setAudioInNum(String audioInNum)
    {
        this.audioInNum = audioInNum;
    }

    public void setAudioOutNum(String audioOutNum)
    {
        this.audioOutNum = audioOutNum;
    }

    public void setChannelNum(String channelNum)
    {
        this.channelNum = channelNum;
    }

    public void setFirmwareVersion(String firmwareVersion)
    {
        this.firmwareVersion = firmwareVersion;
    }

    public void setHardwareVersion(String hardwareVersion)
    {
        this.hardwareVersion = hardwareVersion;
    }

    public void setHddNum(String hddNum)
    {
        this.hddNum = hddNum;
    }

    public void setId(String id)
    {
        this.id = id;
    }

    public void setKernelVersion(String kernelVersion)
    {
        this.kernelVersion = kernelVersion;
    }

    public void setManufacturer(String manufacturer)
    {
        this.manufacturer = manufacturer;
    }

    public void setName(String name)
    {
        this.name = name;
    }

    public void setSerialNumber(String serialNumber)
    {
        this.serialNumber = serialNumber;
    }

    public void setType(String type)
    {
        this.type = type;
    }

    public void setuBootVersion(String uBootVersion)
    {
        this.uBootVersion = uBootVersion;
    }
}
