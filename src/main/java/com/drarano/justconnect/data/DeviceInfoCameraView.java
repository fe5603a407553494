/*
 * Wraps a stored device record as a camera view for the camera list, with state READY from
 * construction. Identity, model, name and title all come from the wrapped DeviceInfo. Audio
 * support comes from the feature set.
 */
package com.drarano.justconnect.data;

import androidx.annotation.NonNull;

import com.drarano.justconnect.config.DeviceConfigs;
import com.drarano.justconnect.config.Features;
import com.drarano.justconnect.constant.DeviceType;

import java.io.Serializable;
import java.util.Set;

public class DeviceInfoCameraView extends CameraView implements Serializable {

    public DeviceInfoCameraView(@NonNull DeviceConfigs.Parameters parameters,
                                @NonNull DeviceInfo deviceInfo) {
        super(parameters, deviceInfo);
        // Set after super so it overrides whatever the parent sets. Channel views instead receive
        // their state, often PENDING, from the caller.
        state = State.READY;
    }

    @Override
    public final DeviceType getDeviceType() {
        return DeviceType.CAMERA;
    }

    @Override
    public String getExtraId() {
        // The extra id and the id are both the device id, so two views of the same device compare
        // equal on either.
        return deviceInfo.getId();
    }

    @Override
    public String getId() {
        return deviceInfo.getId();
    }

    @Override
    public String getModel() {
        return deviceInfo.getModel();
    }

    @Override
    public String getNickName() {
        return deviceInfo.getNickName();
    }

    @Override
    public String getTitle() {
        // The title shows the nickname, not the model, so a renamed device shows its user-given
        // name.
        return deviceInfo.getNickName();
    }

    @Override
    public boolean isAudioEnabled() {
        // True only when the feature set contains AUDIO_STREAMING.
        Set<Integer> featureSet = getFeatureSet();
        return featureSet.contains(Features.AUDIO_STREAMING);
    }

}
