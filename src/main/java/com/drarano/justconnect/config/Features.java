/*
 * Numeric feature codes that config feature sets store as plain Integers. Code checks support by
 * testing a set for a constant's getValue(), as ChannelCameraView does.
 */
package com.drarano.justconnect.config;

/**
 * Codes stored in the config's feature sets. Compare with getValue(), never ordinal(), because the
 * numbers have gaps: 6, 16 and 17 are absent.
 */
public enum Features {
    BASIC(1),
    WIFI2_4G(2),
    WIFI5G(3),
    INTERNET(4),
    SUPPORT_EVENT(5),
    MOTION_DETECTION(7),
    NIGHT_MODE(8),
    SD_PLAYBACK(9),
    TWO_WAY_AUDIO(10),
    SOUND_DETECTION(11),
    /**
     * In ChannelCameraView, this one code sets the channel's P, T and home flags together.
     */
    PTZ(12),
    EXTEND_MODE(13),
    VIEW_MODE(14),
    PIR(15),
    TEMPERATURE_DETECTION(18),
    LULLABY(19),
    /**
     * ChannelCameraView turns talk on when either TWO_WAY_AUDIO or this code is present.
     */
    FULL_DUPLEX(20),
    WHITE_LIGHT(21),
    LED_LIGHT(23),
    SUPPORT_WIFI(24),
    BRIGHTNESS(25),
    SPEAKER(26),
    SUPPORT_ETHERNET(29),
    PRIVACY_MODE(38),
    CERTIFICATE(59),
    D_AUTH(61),
    ZOOM_IN_OUT(62),
    PRESET_POINT(63),
    /**
     * Sets the channel's audio flag in ChannelCameraView, which isAudioEnabled then reports.
     */
    AUDIO_STREAMING(64),
    API_ONVIF(69),
    API_NIPCA(302),
    API_93X(303),
    API_APPRO_NIPCA(304),
    API_940L(305),
    DCP(309),
    HNAP(310),
    STREAM_HTTPS(321),
    API_SUNELL_NVR(334),
    CLOUD_NVR(1000),
    LOCAL_RECORDING(1100),
    LOCAL_RECORDING_STREAM(1101),
    LOCAL_RECORDING_SDCARD(1102);

    public int value;

    Features(int value) {
        this.value = value;
    }

    public int getValue() {
        return value;
    }
}
