/*
 * Holds one page of a camera listing that Gson decodes, with each field filled from the JSON key
 * named in its annotation. Getters replace a missing string with "" and a missing list with an
 * empty list, so callers need no null checks.
 */
package com.drarano.protocol.sunell.bean;

import com.google.gson.annotations.SerializedName;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

public class CameraInfoList implements Serializable
{
    @SerializedName("cameraBegin")
    public String begin;

    /**
     * Stored as received; nothing here checks it against the sizes of the three lists.
     */
    @SerializedName("cameraCount")
    public int count;

    @SerializedName("cameraEnd")
    public String end;

    @SerializedName("cameraID")
    public List<String> idList;

    @SerializedName("cameraName")
    public List<String> nameList;

    @SerializedName("next_cameraURL")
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

    /**
     * When the field is null, each call returns a new empty list that is not stored, so adding to
     * it leaves the bean unchanged.
     */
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
