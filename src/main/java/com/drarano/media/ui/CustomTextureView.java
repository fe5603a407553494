/*
 * A TextureView that letterboxes video inside its bounds through a transform matrix, only while
 * useMatrix is enabled. setVideoLayout stores the video aspect ratio and requests layout;
 * onMeasure then builds baseMatrix from the view and video sizes, copies it into currentMatrix,
 * clamps the translation with keepInBounds and applies it with setTransform. matrixValues is a
 * scratch array shared by keepInBounds and getCurrentScale.
 */
package com.drarano.media.ui;

import android.content.Context;
import android.graphics.Matrix;
import android.util.AttributeSet;
import android.view.TextureView;


public class CustomTextureView extends TextureView {
	public float   minScale = 1.0f;
	public float   maxScale = 4.0f;
    public float   videoAspectRatio;
    public int		viewWidth;
    public int		viewHeight;
    /**
     * When false, onMeasure only centers with a translation and does not scale baseMatrix.
     */
    public boolean	scaleToFit = true;
    public float[] matrixValues = new float[9];
    public Matrix  baseMatrix = new Matrix();
    public Matrix  currentMatrix = new Matrix();
    public boolean useMatrix = false;

	public final void keepInBounds() {
        // Indices 0 and 4 hold the scales and 2 and 5 the translations of the 3x3 matrix.
        currentMatrix.getValues(matrixValues);
        float scaleX = matrixValues[0];
        float scaleY = matrixValues[4];
        float transX = matrixValues[2];
        float transY = matrixValues[5];

        // Content size is the view size times the scale, e.g. 1000 px at 2x is 2000 px.
        float deltaX = computeBoundsOffset(transX, viewWidth, viewWidth * scaleX);
        float deltaY = computeBoundsOffset(transY, viewHeight, viewHeight * scaleY);

        if (deltaX != 0 || deltaY != 0) {
            currentMatrix.postTranslate(deltaX, deltaY);
        }
    }

    // Returns the shift that brings the translation back into the allowed range for the content size.
    public final float computeBoundsOffset(float trans, float view, float size) {
        // Content larger than the view may slide between view - size and 0; smaller content stays
        // between 0 and view - size. Example: view 1000, size 2000, trans 100 gives -100; view
        // 1000, size 500, trans 600 gives -100.
        float low = view - size;
        float high = 0;

        if (size <= view) {
            high = low;
            low = 0;
        }

        if (trans < low) {
            return -trans + low;
        } else if (trans > high) {
            return -trans + high;
        }

        return 0;
    }

    public void setVideoLayout(boolean scaleToFit, int videoWidth, int videoHeight) {
        // Without useMatrix the call has no effect, not even storing scaleToFit.
        if (!useMatrix) return;

        this.scaleToFit = scaleToFit;
        videoAspectRatio = (float) videoWidth / videoHeight;
        try {
            // Reset so the next onMeasure starts from identity; requestLayout triggers that
            // measure.
            baseMatrix.reset();
            requestLayout();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public float getCurrentScale() {
        currentMatrix.getValues(matrixValues);
        // Returns the larger of the two axis scales.
        return (matrixValues[0] > matrixValues[4]) ? matrixValues[0] : matrixValues[4];
    }

    @Override
    public void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // The super call sets the measured size, so the view fills the spec and only the transform
        // changes below.
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);

        if (!useMatrix) return;

        viewWidth = MeasureSpec.getSize(widthMeasureSpec);
        viewHeight = MeasureSpec.getSize(heightMeasureSpec);
        int actualWidth = viewWidth;
        int actualHeight = viewHeight;

        // 0 means setVideoLayout has not yet run with useMatrix on, so no transform is applied.
        if (0 != videoAspectRatio) {
            float viewAspectRatio = (float) viewWidth / viewHeight;
            // Deviations within 1% count as a match and keep the full view size. Example: view
            // 1920x1080 with 4:3 video gives 1.333 / 1.778 - 1 = -0.25, so actualWidth = 1080 *
            // 1.333 = 1440.
            float aspectDeformation = videoAspectRatio / viewAspectRatio - 1;

            if (aspectDeformation > .01f) {
                actualHeight = (int) (viewWidth / videoAspectRatio);
            } else if (aspectDeformation < -.01f) {
                actualWidth = (int) (viewHeight * videoAspectRatio);
            }
            
            // Continuing the example: scaleX = 0.75 and scaleY = 1.
            float scaleX = (float) actualWidth / viewWidth;
            float scaleY = (float) actualHeight / viewHeight;

            if (scaleToFit) {
                baseMatrix.setScale(scaleX, scaleY);
            }
            
            // Half the leftover space centers the picture: 480 / 2 = 240 px per side in the
            // example.
            float tranX = (viewWidth - actualWidth);
            float tranY = (viewHeight - actualHeight);
            baseMatrix.postTranslate(tranX / 2, tranY / 2);
            // Any earlier state of currentMatrix is replaced by the base layout on each measure.
            currentMatrix.set(baseMatrix);
            // In the example, 1440 px of content at trans 240 lies within 0 to 480, so no shift is
            // added.
            keepInBounds();
            setTransform(currentMatrix);
        }
    }

    public void setUseMatrix(boolean useMatrix) {
        this.useMatrix = useMatrix;
    }

    public CustomTextureView(Context context) {
        super(context);
    }

    public CustomTextureView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public CustomTextureView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }
}
