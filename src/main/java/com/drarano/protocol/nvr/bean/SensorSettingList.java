/*
 * Gson-mapped image sensor settings. For each of brightness, contrast, saturation and sharpness,
 * it holds a list of values under a plural key and the current value under the singular key.
 * Nothing here checks that a current value appears in its list.
 */
package com.drarano.protocol.nvr.bean;

import com.google.gson.annotations.SerializedName;

import java.io.Serializable;
import java.util.List;

public class SensorSettingList implements Serializable {

    /**
     * Null when brightnesses is absent from the JSON, while brightness then reads 0; the same
     * holds for each list and value pair below.
     */
    @SerializedName("brightnesses")
    public List<Integer> brightnessList;

    @SerializedName("brightness")
    public int brightness;

    @SerializedName("contrasts")
    public List<Integer> contrastList;

    @SerializedName("contrast")
    public int contrast;

    @SerializedName("saturations")
    public List<Integer> saturationList;

    @SerializedName("saturation")
    public int saturation;

    @SerializedName("sharpnesses")
    public List<Integer> sharpnessList;

    @SerializedName("sharpness")
    public int sharpness;

    /**
     * List getters return the stored reference, so editing the result changes this object and any
     * other holder of the same list.
     */
    public List<Integer> getBrightnessList() {
        return brightnessList;
    }

    public int getBrightness() {
        return brightness;
    }

    public List<Integer> getContrastList() {
        return contrastList;
    }

    public int getContrast() {
        return contrast;
    }

    public List<Integer> getSaturationList() {
        return saturationList;
    }

    public int getSaturation() {
        return saturation;
    }

    public List<Integer> getSharpnessList() {
        return sharpnessList;
    }

    public int getSharpness() {
        return sharpness;
    }

    /**
     * Setters store the given reference and do not check the value against its list.
     */
    public void setBrightnessList(List<Integer> brightnessList) {
        this.brightnessList = brightnessList;
    }

    public void setBrightness(int brightness) {
        this.brightness = brightness;
    }

    public void setContrastList(List<Integer> contrastList) {
        this.contrastList = contrastList;
    }

    public void setContrast(int contrast) {
        this.contrast = contrast;
    }

    public void setSaturationList(List<Integer> saturationList) {
        this.saturationList = saturationList;
    }

    public void setSaturation(int saturation) {
        this.saturation = saturation;
    }

    public void setSharpnessList(List<Integer> sharpnessList) {
        this.sharpnessList = sharpnessList;
    }

    public void setSharpness(int sharpness) {
        this.sharpness = sharpness;
    }
}
