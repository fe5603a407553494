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
            for (DeviceInfo v : deviceList) {
                DeviceConfigs.Parameters params = DeviceUtils.getDeviceParameters(configs, v.getDeviceType(), v.getModel());
                Set<Integer> capacity = DeviceUtils.getSupportedFeatures(params, v.getHardwareVersion(), v.getFirmwareVersion());
                Args args = new Args();
                args.setIp(v.getIp());
                args.setPort(v.getPort());
                args.setUserId(v.getUserId());
                args.setPassword(v.getPassword());
                args.setProtocolType(DeviceUtils.getProtocolType(capacity));
                Application application = getApplication();
                String deviceId = v.getId();
                TaskExecutor.execute(new OnlineStatusTask(this, args, application, deviceId, args));
            }
        } catch (Exception e) {
            e.getMessage();
        }
    }

}
