/*
 * Camera view for one channel of an NVR. Its id combines the recorder id with the channel id, and
 * connection Args are rebuilt from the recorder's DeviceInfo on every update. When a config entry
 * exists, construction reads feature codes from the default hardware version's DNRSupport table,
 * chosen by the recorder model and the default firmware key. Those codes overwrite the channel's
 * capability flags. With no config, or when any lookup misses, the channel keeps its own flags.
 */
package com.drarano.justconnect.data;

import android.text.TextUtils;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.drarano.justconnect.config.DeviceConfigs;
import com.drarano.justconnect.config.Features;
import com.drarano.justconnect.config.HardwareVersion;
import com.drarano.justconnect.constant.DeviceType;
import com.drarano.protocol.base.api.Args;
import com.drarano.protocol.nvr.bean.Channel;

import app.support.logging.Logger;
import common.util.DeviceUtils;

import java.io.Serializable;
import java.util.Map;
import java.util.Set;

public class ChannelCameraView extends CameraView implements Serializable {
    public Channel channel;

    public Args args;

    public ChannelCameraView(@Nullable DeviceConfigs.Parameters config, @NonNull Channel channel,
                             @NonNull DeviceInfo deviceInfo, @NonNull State state) {
        // super calls the overridden update before channel is assigned, so update must use only
        // deviceInfo and the feature set, never channel.
        super(config, deviceInfo);
        this.channel = channel;
        this.state = state;
        // A missing config is logged only when the channel reports a model; the view is built
        // either way.
        if (config == null) {
            if (!TextUtils.isEmpty(channel.getModel())) {
                Logger.log("Channel " + channel.getName() + ":" + channel.getModel() + " config is null ");
            }
        } else {
            // Throws NullPointerException if the config has no Hardware map; a missing default
            // version just skips the overrides.
            HardwareVersion hardwareVersion = config.getHardware().get(config.getDefaultHardwareVersion());
            if (hardwareVersion != null) {
                Map<String, Map<String, Set<Integer>>> dnrSupport = hardwareVersion.getDnrSupport();
                if (dnrSupport != null) {
                    // Keyed by the recorder's model from deviceInfo, not the channel's own model.
                    Map<String, Set<Integer>> versionToFeaturesMap = dnrSupport.get(deviceInfo.getModel());
                    if (versionToFeaturesMap != null) {
                        Set<Integer> featureSet = versionToFeaturesMap.get(HardwareVersion.FIRMWARE_DEFAULT);
                        if (featureSet != null) {
                            // Each flag is set to true or false, so a feature absent from the set
                            // switches that capability off.
                            this.channel.setAudio(featureSet.contains(Features.AUDIO_STREAMING.getValue()));
                            this.channel.setTalk(featureSet.contains(Features.TWO_WAY_AUDIO.getValue()) ||
                                    featureSet.contains(Features.FULL_DUPLEX.getValue()));
                            this.channel.setP(featureSet.contains(Features.PTZ.getValue()));
                            this.channel.setT(featureSet.contains(Features.PTZ.getValue()));
                            this.channel.setZoom(featureSet.contains(Features.ZOOM_IN_OUT.getValue()));
                            this.channel.setHome(featureSet.contains(Features.PTZ.getValue()));
                            this.channel.setPreset(featureSet.contains(Features.PRESET_POINT.getValue()));
                            this.channel.setBrightness(featureSet.contains(Features.BRIGHTNESS.getValue()));
                        }
                    }
                }
            }
        }
    }

    public Args getArgs() {
        return args;
    }

    public Channel getChannel() {
        return channel;
    }

    @Override
    public final DeviceType getDeviceType() {
        return DeviceType.NVR;
    }

    @Override
    public String getExtraId() {
        return channel.getId();
    }

    @Override
    public String getId() {
        return DeviceUtils.combineId(deviceInfo.getId(), channel.getId());
    }

    @Override
    public String getModel() {
        return channel.getModel();
    }

    @Override
    public String getNickName() {
        // Digit-only ids are shown one higher when the channel counts from zero, so id 0 gives
        // CH1; with one-based ids, id 3 gives CH3. Other ids are prefixed unchanged.
        return TextUtils.isDigitsOnly(channel.getId())
                ? "CH" + (channel.isIdStartFromZero() ? Integer.parseInt(channel.getId()) + 1 : channel.getId())
                : "CH" + channel.getId();
    }

    @Override
    public String getTitle() {
        // For id 0 counted from zero and channel name Door, gives "CH1 : Door".
        return getNickName() + " : " + channel.getName();
    }

    @Override
    public boolean isAudioEnabled() {
        return channel.isAudio();
    }

    @Override
    public void update(DeviceInfo deviceInfo) {
        super.update(deviceInfo);
        // The protocol type comes from the feature set for this recorder's hardware and firmware
        // versions. A new Args replaces the old one, so getArgs returns a different object after
        // each update.
        Set<Integer> featureSet = getFeatureSet();
        Args args = new Args(null);
        args.setIp(deviceInfo.getIp());
        args.setPort(deviceInfo.getPort());
        args.setUserId(deviceInfo.getUserId());
        args.setPassword(deviceInfo.getPassword());
        args.setProtocolType(DeviceUtils.getProtocolType(featureSet));
        this.args = args;
    }
}
