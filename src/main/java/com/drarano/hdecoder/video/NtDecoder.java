package com.drarano.hdecoder.video;

import android.view.Surface;
import android.view.TextureView;

import java.util.Arrays;

import shared.core.media.decoder.BaseVideoDecoder;

/**
 * Video decoder backed by the native decoder501 library.
 */
public class NtDecoder extends BaseVideoDecoder {
    public int handle = 0;

    /**
     * decoder init
     * @param surface display surface
     * @param width dst width
     * @param height dst height
     */
    private native int InitDecoder(Surface surface, int width, int height);

    private native int CreateDecoder();

    /**
     * uninit decoder
     */
    private native void UninitDecoder();

    /**
     * destroy decoder
     */
    private native void DestroyDecoder();

    /**
     * decode nal
     * @param buf   buffer
     * @param len    buffer len
     */
    private native int DecoderNal(byte[] buf, int len);

    private native String GetVersion();

    private native String GetName();

    private native void PauseVideo();

    private native void ResumeVideo();

    /**
     * The system property ensures the library is loaded once per process. It is set before
     * loading, so later instances skip the load.
     */
    public NtDecoder() {
        String decoder501 = System.getProperty("decoder501", "false");
        if (decoder501.equals("false")) {
            System.setProperty("decoder501", "true");
            System.loadLibrary("decoder501");
        }

        CreateDecoder();
    }

    /**
     * Uninit runs before destroy, in that order.
     */
    @Override
    public void release() {
        UninitDecoder();
        DestroyDecoder();
    }

    @Override
    public String getName() {
        return GetName();
    }

    /**
     * Wraps the view's SurfaceTexture in a new Surface for the native side.
     */
    @Override
    public int init(TextureView surface, int width, int height) {
        return InitDecoder(new Surface(surface.getSurfaceTexture()), width, height);
    }

    @Override
    public int decode(byte[] buffer, int offset, int length) {
        // The native side reads from the start of the array, so a frame at an offset is copied out.
        return DecoderNal(offset == 0 ? buffer : Arrays.copyOfRange(buffer, offset, offset + length), length);
    }

    @Override
    public void finalize() throws Throwable {
        super.finalize();
    }
}
