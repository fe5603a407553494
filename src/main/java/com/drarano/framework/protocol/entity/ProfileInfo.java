/*
 * Describes one camera stream profile by type, token, URL and resolution text. Profiles are
 * ordered by the height part of that resolution, so sorting a list puts the smallest height first.
 * It is Serializable, so instances can be written to streams or bundles.
 */
package com.drarano.framework.protocol.entity;

import java.io.Serializable;

/**
 * @Description : ipcamera profile info.
 **/
public class ProfileInfo implements Comparable<ProfileInfo>, Serializable
{
    /**
     * Plain string values meant to be compared against profileType.
     */
    public static final String H264 = "H264";
    public static final String H265 = "H265";

    public static final String MJPEG = "MJPEG";

    public String profileType;
    public String profileToken;
    public String profileUrl;
    public String profileRes;

    @Override
    public int compareTo(ProfileInfo info)
    {
        // The text after the first 'x' is taken as the height, so "1280x720" gives 720. A
        // resolution with no 'x' throws ArrayIndexOutOfBoundsException, a non-numeric height
        // throws NumberFormatException, and a null profileRes on either side throws
        // NullPointerException.
        String heightText = this.profileRes.split("x")[1];
        int height = Integer.valueOf(heightText).intValue();
        String otherHeightText = info.profileRes.split("x")[1];
        int otherHeight = Integer.valueOf(otherHeightText).intValue();
        // Only the height decides the order, so "1280x720" and "960x720" compare as equal.
        if (height == otherHeight) {
            return 0;
        } else if (height > otherHeight){
            return 1;
        } else {
            return -1;
        }
    }

    public String getProfileRes()
    {
        return profileRes;
    }

    public String getProfileToken()
    {
        return profileToken;
    }

    public String getProfileType()
    {
        return profileType;
    }

    public String getProfileUrl()
    {
        return profileUrl;
    }

    public void setProfileRes(String profileRes)
    {
        this.profileRes = profileRes;
    }

    public void setProfileToken(String profileToken)
    {
        this.profileToken = profileToken;
    }

    public void setProfileType(String profileType)
    {
        this.profileType = profileType;
    }

    public void setProfileUrl(String profileUrl)
    {
        this.profileUrl = profileUrl;
    }

    public ProfileInfo()
    {
        super();
    }

    @Override
    public String toString()
    {
        // profileToken is not included in this text.
        return "ProfileInfo [profileType=" + profileType + ", profileUrl=" + profileUrl + ", profileRes=" + profileRes
                + "]";
    }
}
