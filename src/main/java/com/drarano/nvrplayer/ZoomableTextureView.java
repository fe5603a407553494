/*
 * Lets a TextureView be pinch-zoomed and dragged inside contentView. Each touch event goes first
 * to a ScaleGestureDetector, whose ScaleListener updates scaleFactor. It then passes through a pan
 * state machine built on the MoveGestureDetector's fields, which adds finger movement to offsetX
 * and offsetY. updateLayout then resizes the view to viewWidth and viewHeight times scaleFactor
 * and places its centre at the offsets, clamped to cover contentView. viewWidth, viewHeight and
 * contentView are public and only read here, so they need setting before any layout happens.
 */
package com.drarano.nvrplayer;

import android.content.Context;
import android.graphics.Matrix;
import android.graphics.PointF;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.ScaleGestureDetector;
import android.view.TextureView;
import android.view.View;
import android.widget.FrameLayout;

import lib.gesture.detector.MoveGestureDetector;

public class ZoomableTextureView extends TextureView implements View.OnTouchListener {

    public ScaleGestureDetector scaleDetector;
    /**
     * Cumulative zoom, held in 1..4 by ScaleListener; updateLayout multiplies viewWidth and
     * viewHeight by it.
     */
    public float scaleFactor = 1.0f; //  scale factor
    public MoveGestureDetector gestureDetector;

    /**
     * Called by each constructor so both detectors exist before the first onTouch.
     */
    public final void initDetectors(Context context) {
        Matrix transformMatrix = new Matrix();
        scaleDetector = new ScaleGestureDetector(context, new ScaleListener());
        gestureDetector = new MoveGestureDetector(context, new PanListener());
    }


    public ZoomableTextureView(Context context) {
        super(context);
        initDetectors(context);
    }

    public ZoomableTextureView(Context context, AttributeSet attrs) {
        super(context, attrs);
        initDetectors(context);
    }

    public ZoomableTextureView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        initDetectors(context);
    }

    public float getScaleFactor() {
        return scaleFactor;
    }

    /**
     * Centre of the scaled view, moved by pan deltas and rewritten by updateLayout's clamps.
     */
    public float offsetX = 0;
    public float offsetY = 0;
    /**
     * Unscaled size that updateLayout multiplies by scaleFactor; with both at 0 the view is laid
     * out at size 0.
     */
    public int viewWidth = 0;
    public int viewHeight = 0;

    /**
     * Re-applies the clamped layout after a resize when contentView is set, keeping the current
     * offsets and scale.
     */
    @Override
    public void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);

        if (contentView!=null)
            updateLayout();


    }

    /**
     * Area the scaled view must cover; updateLayout is skipped while this is null.
     */
    public View contentView;

    /**
     * Keeps the scaled view covering contentView. Its left edge, left, is held between (content
     * width - scaled width) and 0, and offsetX, its scaled centre, is rewritten to match. Example:
     * viewWidth 100, scale 2 and content 100 give a scaled width of 200, so left stays in -100..0.
     * offsetX 150 gives left 50, which is clamped to 0, with offsetX 100.
     */
    public final void updateLayout(){
        float left = offsetX - (viewWidth*scaleFactor/2);
        float top = offsetY - (viewHeight*scaleFactor/2);
        float minLeft = (float)contentView.getWidth()-viewWidth*scaleFactor;
        if (left< minLeft){
            left = (float)(contentView.getWidth()-viewWidth*scaleFactor);
            offsetX = left + (viewWidth*scaleFactor/2);
        }
        if (top < (float)contentView.getHeight()-viewHeight*scaleFactor) {
            top = (float)(contentView.getHeight()-viewHeight*scaleFactor);
            offsetY = top + (viewHeight*scaleFactor/2);
        }
        // This check comes after the lower bound. When the scaled view is narrower than
        // contentView, this branch always runs and centres it. Example: content 300, scaled 100
        // gives left 100.
        if (left>0){
            left = (float)(viewWidth*scaleFactor<contentView.getWidth()? (contentView.getWidth()-viewWidth*scaleFactor)/2.0f : 0);
            offsetX = (viewWidth*scaleFactor/2) + left;
        }
        if (top>0){
            top = (float)(viewHeight*scaleFactor<contentView.getHeight()? (contentView.getHeight()-viewHeight*scaleFactor)/2.0f : 0);
            offsetY = (viewHeight*scaleFactor/2) + top;
        }
        // setX and setY below put the edges at the clamped values whatever position the gravity
        // gives.
        FrameLayout.LayoutParams lp = new FrameLayout.LayoutParams((int)(viewWidth*scaleFactor),(int)(viewHeight*scaleFactor));
        lp.gravity= Gravity.CENTER;
        setLayoutParams(lp);

        setX(left);
        setY(top);
        invalidate();
    }

    /**
     * Runs only where this object is registered as a touch listener, and returns true to consume
     * every event.
     */
    @Override
    public boolean onTouch(View v, MotionEvent event) {
        scaleDetector.onTouchEvent(event);
        MoveGestureDetector detector = gestureDetector;
        int action = event.getAction() & MotionEvent.ACTION_MASK;
        // A pan needs a DOWN to record the start and then a first MOVE that only marks the gesture
        // as started; only later MOVE events shift the offsets.
        if (!detector.gestureInProgress) {
            if (action == MotionEvent.ACTION_DOWN) {
                detector.resetState();
                // Keeps a copy because the framework may reuse the incoming event after this call.
                detector.previousEvent = MotionEvent.obtain(event);
                detector.updateStateByEvent(event);
            } else if (action == MotionEvent.ACTION_MOVE) {
                detector.gestureInProgress = true;
            }
        } else if (action == MotionEvent.ACTION_MOVE) {
            detector.updateStateByEvent(event);
            // pan only while the touch pressure stays close to the previous one
            if (detector.currentPressure / detector.previousPressure > 0.67f) {
                // A ratio of 0.5 / 1.0 = 0.5 skips this block, so the offsets stay put and
                // previousEvent keeps the older event.
                PointF focusDelta = detector.focusDelta;
                offsetX += focusDelta.x;
                offsetY += focusDelta.y;
                // The old copy goes back to the pool before it is replaced.
                detector.previousEvent.recycle();
                detector.previousEvent = MotionEvent.obtain(event);
            }
        } else if (action == MotionEvent.ACTION_UP || action == MotionEvent.ACTION_CANCEL) {
            // Resets only while a gesture is in progress; an UP before any MOVE leaves the state
            // set on DOWN.
            detector.resetState();
        }
        // Relayout follows every event, including DOWN and UP, so the clamps apply even when
        // nothing moved.
        if (contentView!=null)
            updateLayout();
        return true;
    }

    public class ScaleListener extends ScaleGestureDetector.SimpleOnScaleGestureListener {
        @Override
        public boolean onScale(ScaleGestureDetector detector) {
            // Multiplies the running zoom by the per-event ratio; 3.5 times 1.5 gives 5.25, which
            // the next line cuts to 4.
            scaleFactor *= detector.getScaleFactor();
            scaleFactor = Math.max(1.0f, Math.min(scaleFactor, 4.0f));
            return true;
        }
    }

    public class PanListener extends MoveGestureDetector.SimpleOnMoveGestureListener {
        public PanListener(){
            super();
        }
    }
}
