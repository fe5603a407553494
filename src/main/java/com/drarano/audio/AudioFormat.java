/*
 * Maps a codec, channel layout, sample rate and sample size chosen through three small enums onto
 * the numeric codecType, bitsPerSample and sampleRate fields that callers read directly. Only the
 * constructor computes these values, and nothing recomputes them if the public fields are changed
 * later.
 */
package com.drarano.audio;

public class AudioFormat {

    public enum AudioCodec {
        CODEC_PCM,
        CODEC_AAC,
    }

    public enum ChannelConfig {
        CHANNEL_MONO,
        CHANNEL_STEREO,
    }

    public enum SampleBit {
        SAMPLE_BIT_8,
        SAMPLE_BIT_16,
    }

    public int codecType;
    public int bitsPerSample;
    public int sampleRate;

    /**
     * construct method for AudioFormat
     * @param codec Codec
     * @param config ChannelConfig
     * @param sampleRate sample rate
     * @param sampleBit sample bit
     */
    public AudioFormat(AudioCodec codec, ChannelConfig config, int sampleRate, SampleBit sampleBit) {
        switch (codec) {
            case CODEC_PCM:
                // For PCM the codec number depends on the sample size: SAMPLE_BIT_8 gives 0x03,
                // and any other size gives 0x02.
                codecType = (sampleBit == SampleBit.SAMPLE_BIT_8) ? 0x03 : 0x02;
                break;
            case CODEC_AAC:
                codecType = 0x0B;
                break;
            default:
                codecType = 0x02;
                break;
        }

        switch (config) {
            case CHANNEL_MONO:
                bitsPerSample = 16;
                break;
            case CHANNEL_STEREO:
                bitsPerSample = 12;
                // no break: falls through to the default value
            default:
                bitsPerSample = 16;
        }

        // A zero or negative rate falls back to 8000. For example, passing 0 or -44100 stores
        // 8000.
        if (sampleRate > 0) {
            this.sampleRate = sampleRate;
        } else {
            this.sampleRate = 8000;
        }
    }
}
