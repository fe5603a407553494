/*
 * Builds the camera list shown for either all stored devices or the channels of one NVR, and
 * publishes it through cameraViews and loading. For an NVR, loadCameras first starts a channel
 * fetch whose result is saved as an NvrChannel record. It then posts PENDING channel views from
 * the saved channel JSON, and finally runs FetchChannelsCallback with the same connection Args.
 * Every value is published with postValue, so these methods can run off the main thread.
 */
package com.drarano.justconnect.model;

import android.app.Application;
import android.text.TextUtils;

import androidx.annotation.NonNull;
import androidx.lifecycle.AndroidViewModel;
import androidx.lifecycle.MutableLiveData;

import com.drarano.justconnect.config.DeviceConfigs;
import com.drarano.justconnect.constant.DeviceType;
import com.drarano.justconnect.data.CameraView;
import com.drarano.justconnect.data.ChannelCameraView;
import com.drarano.justconnect.data.DeviceInfo;
import com.drarano.justconnect.data.DeviceInfoCameraView;
import com.drarano.justconnect.data.NvrChannel;
import com.drarano.protocol.base.api.Args;
import com.drarano.protocol.nvr.bean.Channel;
import com.google.gson.Gson;

import d.u.DeviceUtils;

import e.d.d.f.FetchChannelsCallback;
import e.d.m.a.b.ApiClient;
import e.d.m.c.a.a.ChannelCallback;
import e.h.a.Logger;

import java.util.ArrayList;
import java.util.List;
import java.util.Set;

public class CameraViewModel extends AndroidViewModel {

    public MutableLiveData<List<CameraView>> cameraViews = new MutableLiveData<>();
    public MutableLiveData<Boolean> loading = new MutableLiveData<>();

    /**
     * Reads the NVR's saved channel JSON and parses it into Channel objects. It builds one
     * ChannelCameraView per channel, using that channel's model to look up config parameters. A
     * null nvrInfo posts an empty list, and so does a read or parse error.
     */
    public final void loadChannelCameras(DeviceInfo nvrInfo, DeviceConfigs deviceConfigs, CameraView.State state) {
        loading.postValue(true);
        List<CameraView> cameraViews = new ArrayList<>();
        List<Channel> channelList = new ArrayList<>();
        if (nvrInfo != null) {
            try {
                String channelListJson = DeviceUtils.readChannelList(nvrInfo.getId());
                Gson gson = DeviceUtils.getGson();
                List result = new ArrayList();
                // TextUtils.isEmpty is true for both null and "", so a missing cache leaves the
                // list empty without calling Gson.
                if (!TextUtils.isEmpty(channelListJson)) {
                    Channel[] array = gson.fromJson(channelListJson, Channel[].class);
                    for (Object o : array) {
                        result.add(o);
                    }
                }
                // Channels are added only after the whole array has parsed, so a parse error
                // yields no channels rather than a partial list.
                channelList.addAll(result);
            } catch (Exception e) {
                Logger.error(e, e.getMessage());
            }
        }
        for (Channel channel : channelList) {
            DeviceConfigs.Parameters parameters = DeviceUtils.getParameters(deviceConfigs, DeviceType.CAMERA, channel.getModel());
            // Each view gets the parent NVR and the caller's state. For example, loadCameras
            // passes PENDING for a known NVR and READY when the NVR was not found.
            ChannelCameraView channelCameraView = new ChannelCameraView(parameters, channel, nvrInfo, state);
            cameraViews.add(channelCameraView);
        }
        // Posted even when empty, so observers see the previous list cleared.
        this.cameraViews.postValue(cameraViews);
        loading.postValue(false);
    }

    /**
     * Connects with the NVR's address, credentials and a protocol type derived from its model,
     * hardware and firmware features. On success it stores the returned channels as JSON under the
     * NVR's id. nvrInfo must be non-null because it is dereferenced at once.
     */
    public final void fetchNvrChannels(DeviceInfo nvrInfo, DeviceConfigs deviceConfigs) {
        DeviceConfigs.Parameters parameters = DeviceUtils.getParameters(deviceConfigs, nvrInfo.getDeviceType(), nvrInfo.getModel());
        Set<Integer> featureSet = DeviceUtils.getFeatureSet(parameters, nvrInfo.getHardwareVersion(), nvrInfo.getFirmwareVersion());
        Args args = new Args();
        args.setIp(nvrInfo.getIp());
        args.setPort(nvrInfo.getPort());
        args.setUserId(nvrInfo.getUserId());
        args.setPassword(nvrInfo.getPassword());
        args.setProtocolType(DeviceUtils.toProtocolType(featureSet));
        ApiClient.execute(new ChannelCallback(args) {
            @Override
            public void onSuccess(Object result) {
                // The result is treated as a raw List and serialized without inspecting its
                // elements.
                List channels = (List) result;
                try {
                    NvrChannel nvrChannel = new NvrChannel();
                    nvrChannel.setId(nvrInfo.getId());
                    nvrChannel.setChannelList(DeviceUtils.toJson(channels));
                    // A save error is only logged. The previously saved channel list, if any,
                    // stays in place.
                    DeviceUtils.saveNvrChannel(nvrChannel);
                } catch (Exception e) {
                    Logger.error(e, e.getMessage());
                }
            }
        });
    }

    /**
     * For CAMERA, lists every stored device and ignores id. For NVR, it looks up id and loads that
     * recorder's channels. For any other type, nothing but loading is posted.
     */
    public void loadCameras(String id, DeviceType type, DeviceConfigs deviceConfigs) {
        loading.postValue(true);
        if (DeviceType.CAMERA.equals(type)) {
            loading.postValue(true);
            List<CameraView> cameraViews = new ArrayList<>();
            for (DeviceInfo device : DeviceUtils.getDevices()) {
                DeviceConfigs.Parameters parameters = DeviceUtils.getParameters(deviceConfigs, DeviceType.CAMERA, device.getModel());
                // Device views start READY, as set in DeviceInfoCameraView's constructor.
                DeviceInfoCameraView deviceInfoCameraView = new DeviceInfoCameraView(parameters, device);
                cameraViews.add(deviceInfoCameraView);
            }
            this.cameraViews.postValue(cameraViews);
            loading.postValue(false);
        } else if (DeviceType.NVR.equals(type)) {
            loading.postValue(true);
            try {
                DeviceInfo nvrInfo = DeviceUtils.findDevice(id);
                if (nvrInfo == null) {
                    // An unknown NVR id still goes through loadChannelCameras with null, which
                    // posts an empty list and clears loading.
                    loadChannelCameras(null, deviceConfigs, CameraView.State.READY);
                } else {
                    fetchNvrChannels(nvrInfo, deviceConfigs);
                    // Channels from the saved list are shown as PENDING until the callback started
                    // below reports on them.
                    loadChannelCameras(nvrInfo, deviceConfigs, CameraView.State.PENDING);
                    // Builds the same Args as fetchNvrChannels and hands this model, the NVR and
                    // the configs to FetchChannelsCallback.
                    DeviceConfigs.Parameters parameters = DeviceUtils.getParameters(deviceConfigs, nvrInfo.getDeviceType(), nvrInfo.getModel());
                    Set<Integer> featureSet = DeviceUtils.getFeatureSet(parameters, nvrInfo.getHardwareVersion(), nvrInfo.getFirmwareVersion());
                    Args args = new Args();
                    args.setIp(nvrInfo.getIp());
                    args.setPort(nvrInfo.getPort());
                    args.setUserId(nvrInfo.getUserId());
                    args.setPassword(nvrInfo.getPassword());
                    args.setProtocolType(DeviceUtils.toProtocolType(featureSet));
                    ApiClient.execute(new FetchChannelsCallback(this, args, nvrInfo, deviceConfigs));
                }
            } catch (Exception e) {
                Logger.error(e, e.getMessage());
            }
        }
    }

    public CameraViewModel(@NonNull Application application) {
        super(application);
    }

}
