/*
 * Holds one page of a preset listing that Gson decodes, shaped like CameraInfoList: begin and end
 * strings, a count, and separate lists of ids, names and follow-up URLs. Missing strings read as
 * "" and missing lists as new empty lists.
 */
package com.drarano.protocol.sunell.bean;

import com.google.gson.annotations.SerializedName;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

public class SunellPtzPresetList implements Serializable
{
    @SerializedName("presetBegin")
    public String begin;

    @SerializedName("presetCount")
    public int count;

    @SerializedName("presetEnd")
    public String end;

    /**
     * The three lists are separate fields; nothing here makes them equal in length or ties them to
     * count, so check each index against every list before pairing an id, name and URL.
     */
    @SerializedName("presetID")
    public List<String> idList;

    @SerializedName("presetName")
    public List<String> nameList;

    @SerializedName("next_presetURL")
    public List<String> urlList;

    public String getBegin()
    {
        return (begin == null) ? "" : begin;
    }

    public int getCount()
    {
        return count;
    }

    public String getEnd()
    {
        return (end == null) ? "" : end;
    }

    public List<String> getIdList()
    {
        return (idList == null) ? (new ArrayList<String>()) : idList;
    }

    public List<String> getNameList()
    {
        return (nameList == null) ? (new ArrayList<String>()) : nameList;
    }

    public List<String> getUrlList()
    {
        return (urlList == null) ? (new ArrayList<String>()) : urlList;
    }

    public void setBegin(String begin)
    {
        this.begin = begin;
    }

    public void setCount(int count)
    {
        this.count = count;
    }

    public void setEnd(String end)
    {
        this.end = end;
    }

    public void setIdList(List<String> idList)
    {
        this.idList = idList;
    }

    public void setNameList(List<String> nameList)
    {
        this.nameList = nameList;
    }

    public void setUrlList(List<String> urlList)
    {
        this.urlList = urlList;
    }
}
