/*
 * Turns a LAN device search result array into DeviceInfo entries for one device type and posts
 * them to results. Entries that are null, whose model has no config parameters for the type, that
 * fail conversion, or whose address is not IPv4 are skipped. A list is always posted, empty if
 * nothing qualifies or an error occurs.
 */
package com.drarano.justconnect.model;

import android.app.Application;

import androidx.annotation.NonNull;
import androidx.lifecycle.AndroidViewModel;
import androidx.lifecycle.MutableLiveData;

import com.drarano.justconnect.config.DeviceConfigs;
import com.drarano.justconnect.constant.DeviceType;
import com.drarano.justconnect.constant.SearchType;
import com.drarano.justconnect.data.DeviceInfo;

import d.u.DeviceUtils;

import e.h.a.Logger;

import java.net.Inet4Address;
import java.net.InetAddress;
import java.util.ArrayList;

import tw.dlink.com.landapdevicefinder.landapDeviceSearchController;
import tw.dlink.com.searchDeviceInfo;

public class LandapSearchModel extends AndroidViewModel {

    public MutableLiveData<ArrayList<DeviceInfo>> results = new MutableLiveData<>();

    public landapDeviceSearchController searchController;

    public final void collectDevices(searchDeviceInfo[] landapDeviceInfoList, DeviceType deviceType) {
        ArrayList<DeviceInfo> deviceInfoList = new ArrayList<>();
        try {
            // An empty array skips loading the configs. A null array throws inside the try, so an
            // empty list is still posted.
            if (landapDeviceInfoList.length > 0) {
                DeviceConfigs deviceConfigs = DeviceUtils.getDeviceConfigs(getApplication());
                for (searchDeviceInfo landapDeviceInfo : landapDeviceInfoList) {
                    if (landapDeviceInfo == null) {
                        Logger.warn("landapDeviceInfo = " + landapDeviceInfo);
                        continue;
                    }
                    Logger.debug(landapDeviceInfo.getIpaddress() + ":" + landapDeviceInfo.getPort());
                    landapDeviceInfo.getModel();
                    landapDeviceInfo.getMac();

                    // Parameters are looked up by the search type plus the reported model. A null
                    // result drops the device, for example a model missing from the configs.
                    DeviceConfigs.Parameters parameters = DeviceUtils.getParameters(deviceConfigs, deviceType, landapDeviceInfo.getModel());
                    if (parameters != null) {
                        DeviceInfo deviceInfo;
                        // A conversion or address error drops only this device, and the loop
                        // continues with the next one.
                        try {
                            deviceInfo = DeviceUtils.toDeviceInfo(landapDeviceInfo, deviceType, SearchType.LANDAP);
                            // only IPv4 devices are listed
                            if (InetAddress.getByName(deviceInfo.getIp()) instanceof Inet4Address) {
                                deviceInfoList.add(deviceInfo);
                            }
                        } catch (Exception e) {
                            e.getMessage();
                        }
                    }
                }
            }
        } catch (Exception e) {
            Logger.error(e, e.getMessage());
        }
        // Posted from outside the try, so observers get a list even after an error.
        results.postValue(deviceInfoList);
    }

    /**
     * Takes its arguments in the opposite order to collectDevices and simply forwards them.
     */
    public void handleResults(DeviceType deviceType, searchDeviceInfo deviceInfo[]) {
        collectDevices(deviceInfo, deviceType);
    }

    public LandapSearchModel(@NonNull Application application) {
        super(application);
    }

}
