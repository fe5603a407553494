/*
 * Holds four integer image settings, bright, contrast, saturation and sharpness, each read by Gson
 * from the JSON key of the same name.
 */
package com.drarano.protocol.sunell.bean;

import com.google.gson.annotations.SerializedName;

import java.io.Serializable;

public class SensorInfo implements Serializable
{
    /**
     * These are primitive ints, so a key missing from the JSON leaves the field at 0; the getters
     * and setters enforce no range.
     */
    @SerializedName("bright")
    public int bright;

    @SerializedName("contrast")
    public int contrast;

    @SerializedName("saturation")
    public int saturation;

    @SerializedName("sharpness")
    public int sharpness;

    public int getBright()
    {
        return bright;
    }

    public int getContrast()
    {
        return contrast;
    }

    public int getSaturation()
    {
        return saturation;
    }

    public int getSharpness()
    {
        return sharpness;
    }

    public void setBright(int bright)
    {
        this.bright = bright;
    }

    public void setContrast(int contrast)
    {
        this.contrast = contrast;
    }

    public void setSaturation(int saturation)
    {
        this.saturation = saturation;
    }

    public void setSharpness(int sharpness)
    {
        this.sharpness = sharpness;
    }
}
