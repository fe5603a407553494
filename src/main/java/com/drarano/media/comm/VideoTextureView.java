/*
 * A TextureView that always measures itself with its longer side as width and listens to its own
 * surface, doing nothing on availability, size change or frame updates.
 */
package com.drarano.media.comm;

import android.content.Context;
import android.graphics.SurfaceTexture;
import android.util.AttributeSet;
import android.view.TextureView;

public class VideoTextureView extends TextureView implements TextureView.SurfaceTextureListener {

    public String logTag = "VideoTextureView";
    public VideoTextureView(Context context, AttributeSet attrs) {
        super(context, attrs);

        // Set in the constructor so it is in place before the surface is created.
        setSurfaceTextureListener(this);
    }

    @Override
    public void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // A minimum of 0 lets the spec alone decide the size. Example: 1080 by 1920 is measured as
        // 1920 by 1080.
        int width = getDefaultSize(0, widthMeasureSpec);
        int height = getDefaultSize(0, heightMeasureSpec);

        // Always measure as landscape: the larger side becomes the width.
        if (width > height)
            setMeasuredDimension(width, height);
        else
            setMeasuredDimension(height, width);
    }

    @Override
    public void onSurfaceTextureAvailable(SurfaceTexture surface, int width, int height) {

    }

    @Override
    public void onSurfaceTextureSizeChanged(SurfaceTexture surface, int width, int height) {

    }

    @Override
    public boolean onSurfaceTextureDestroyed(SurfaceTexture surface) {
        // Returning true lets the TextureView release the SurfaceTexture itself.
        return true;
    }

    @Override
    public void onSurfaceTextureUpdated(SurfaceTexture surface) {

    }

}
