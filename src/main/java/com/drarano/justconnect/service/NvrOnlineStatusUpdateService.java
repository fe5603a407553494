/*
 * Starts an online-status check for every saved NVR. Each device's config entry gives its feature
 * set and therefore its protocol type, which joins the stored address and credentials in Args. An
 * OnlineStatusTask carrying the service, the Args, the application and the device id is then
 * passed to TaskExecutor.
 */
package com.drarano.justconnect.service;

import android.app.Application;
import android.app.IntentService;
import android.content.Intent;

import com.drarano.justconnect.config.DeviceConfigs;
import com.drarano.justconnect.data.DeviceInfo;
import com.drarano.protocol.base.api.Args;

import common.util.DeviceUtils;

import core.base.device.task.OnlineStatusTask;
import core.base.protocol.common.executor.TaskExecutor;

import java.util.List;
import java.util.Set;

public class NvrOnlineStatusUpdateService extends IntentService {

    public NvrOnlineStatusUpdateService() {
        super(NvrOnlineStatusUpdateService.class.getName());
    }

    @Override
    public void onHandleIntent(Intent intent) {
        try {
            List<DeviceInfo> deviceList = DeviceUtils.getNvrList();
            DeviceConfigs configs = DeviceUtils.loadDeviceConfigs(getApplication());
            // A null list or any exception inside the loop ends the run. The catch drops it
            // without logging, so later NVRs get no check.
            for (DeviceInfo device : deviceList) {
                DeviceConfigs.Parameters params = DeviceUtils.getDeviceParameters(configs, device.getDeviceType(), device.getModel());
                Set<Integer> features = DeviceUtils.getSupportedFeatures(params, device.getHardwareVersion(), device.getFirmwareVersion());
                Args args = new Args();
                args.setIp(device.getIp());
                args.setPort(device.getPort());
                args.setUserId(device.getUserId());
                args.setPassword(device.getPassword());
                args.setProtocolType(DeviceUtils.getProtocolType(features));
                Application application = getApplication();
                String deviceId = device.getId();
                TaskExecutor.execute(new OnlineStatusTask(this, args, application, deviceId, args));
            }
        } catch (Exception e) {
            e.getMessage();
        }
    }

}
