/*
 * Carries eleven integer settings decoded by Gson, including a mode, a delay, three IR values and
 * two hour-and-minute pairs. Every field is a primitive int, so a key missing from the JSON leaves
 * 0, and neither the getters nor the setters check any range.
 */
package com.drarano.protocol.sunell.bean;

import com.google.gson.annotations.SerializedName;

import java.io.Serializable;

public class DayNightInfo implements Serializable
{
    @SerializedName("delay")
    public int delay;

    @SerializedName("dnMode")
    public int dnMode;

    /**
     * The JSON keys here differ from the field names in case: DTNhour and DTNmin fill dtnHour and
     * dtnMin, and IRenable, IRmode and IRstrength below fill the ir fields. Keep the annotation
     * when renaming a field, or Gson stops matching the key.
     */
    @SerializedName("DTNhour")
    public int dtnHour;

    @SerializedName("DTNmin")
    public int dtnMin;

    @SerializedName("IRenable")
    public int irEnable;

    @SerializedName("IRmode")
    public int irMode;

    @SerializedName("IRstrength")
    public int irStrength;

    /**
     * Likewise, NTDhour and NTDmin fill ntdHour and ntdMin; hours and minutes are separate fields,
     * so 18:30 is stored as 18 and 30.
     */
    @SerializedName("NTDhour")
    public int ntdHour;

    @SerializedName("NTDmin")
    public int ntdMin;

    @SerializedName("translDN")
    public int translDN;

    @SerializedName("translND")
    public int translND;

    public int getDelay()
    {
        return delay;
    }

    public int getDnMode()
    {
        return dnMode;
    }

    public int getDtnHour()
    {
        return dtnHour;
    }

    public int getDtnMin()
    {
        return dtnMin;
    }

    public int getIrEnable()
    {
        return irEnable;
    }

    public int getIrMode()
    {
        return irMode;
    }

    public int getIrStrength()
    {
        return irStrength;
    }

    public int getNtdHour()
    {
        return ntdHour;
    }

    public int getNtdMin()
    {
        return ntdMin;
    }

    public int getTranslDN()
    {
        return translDN;
    }

    public int getTranslND()
    {
        return translND;
    }

    public void setDelay(int delay)
    {
        this.delay = delay;
    }

    public void setDnMode(int dnMode)
    {
        this.dnMode = dnMode;
    }

    public void setDtnHour(int dtnHour)
    {
        this.dtnHour = dtnHour;
    }

    public void setDtnMin(int dtnMin)
    {
        this.dtnMin = dtnMin;
    }

    public void setIrEnable(int irEnable)
    {
        this.irEnable = irEnable;
    }

    public void setIrMode(int irMode)
    {
        this.irMode = irMode;
    }

    public void setIrStrength(int irStrength)
    {
        this.irStrength = irStrength;
    }

    public void setNtdHour(int ntdHour)
    {
        this.ntdHour = ntdHour;
    }

    public void setNtdMin(int ntdMin)
    {
        this.ntdMin = ntdMin;
    }

    public void setTranslDN(int translDN)
    {
        this.translDN = translDN;
    }

    public void setTranslND(int translND)
    {
        this.translND = translND;
    }
}
