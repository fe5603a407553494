/*
 * Queues a device refresh for every saved camera or every saved NVR, as chosen by the DeviceType
 * in the "type" extra. Each device's config entry gives the features it allows, and from those
 * comes its protocol type. That protocol type joins the stored address and credentials in Args.
 * The Args and the device are then handed to a DeviceUpdateTask on TaskExecutor.
 */
package com.drarano.justconnect.service;

import android.app.IntentService;
import android.content.Intent;

import com.drarano.justconnect.config.DeviceConfigs;
import com.drarano.justconnect.constant.DeviceType;
import com.drarano.justconnect.data.DeviceInfo;
import com.drarano.protocol.base.api.Args;

import common.util.DeviceUtils;

import core.base.device.task.DeviceUpdateTask;
import core.base.protocol.common.executor.TaskExecutor;
import core.support.log.AppLog;

import java.util.List;
import java.util.Set;

public class DeviceInfoUpdateService extends IntentService {

    public DeviceInfoUpdateService() {
        super(DeviceInfoUpdateService.class.getName());
    }

    @Override
    public void onHandleIntent(Intent intent) {
        try {
            DeviceType deviceType = (DeviceType) intent.getSerializableExtra("type");
            List<DeviceInfo> deviceList = null;
            if (DeviceType.CAMERA == deviceType) {
                deviceList = DeviceUtils.getCameraList();
            } else if (DeviceType.NVR == deviceType) {
                deviceList = DeviceUtils.getNvrList();
            }
            // Any other or missing type leaves the list null, so nothing is queued.
            if (deviceList != null) {
                DeviceConfigs configs = DeviceUtils.loadDeviceConfigs(getApplication());
                // The try wraps the whole loop, so an exception for one device is logged and skips
                // all the remaining devices.
                for (DeviceInfo device : deviceList) {
                    DeviceConfigs.Parameters params = DeviceUtils.getDeviceParameters(configs, device.getDeviceType(), device.getModel());
                    Set<Integer> features = DeviceUtils.getSupportedFeatures(params, device.getHardwareVersion(), device.getFirmwareVersion());
                    Args args = new Args();
                    args.setIp(device.getIp());
                    args.setPort(device.getPort());
                    args.setUserId(device.getUserId());
                    args.setPassword(device.getPassword());
                    args.setProtocolType(DeviceUtils.getProtocolType(features));
                    getApplication();
                    enqueueDeviceUpdate(device, args);
                }
            }
        } catch (Exception e) {
            AppLog.logError(e, e.getMessage());
        }
    }

    /**
     * The task receives this service as its context, along with the Args and the device.
     */
    public final void enqueueDeviceUpdate(DeviceInfo deviceInfo, Args args) {
        TaskExecutor.execute(new DeviceUpdateTask(this, args, deviceInfo));
    }

}
