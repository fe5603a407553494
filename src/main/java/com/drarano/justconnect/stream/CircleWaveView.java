/*
 * Draws a circular talk button that shows a progress ring while a two-way connection loads and
 * pulsing concentric circles once it completes. Touches and setPercentOfLoading drive two
 * ObjectAnimators, one on percentageOfConnection and one on radius, matched by name to the setters
 * of those names; each change invalidates, so onDraw picks the ring, the waves and the ready or
 * focus image from the current percentage. talkMode 1 is tap mode, where a touch while complete
 * stops talking; talkMode 2 is hold mode, where lifting the finger stops it. The listener is cast
 * to TwoWayFragment.StatusListener to drive that fragment's hint, talking flag and stopTalking.
 */
package com.drarano.justconnect.stream;

import android.animation.Animator;
import android.animation.ObjectAnimator;
import android.annotation.SuppressLint;
import android.content.Context;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.Rect;
import android.graphics.RectF;
import android.os.Handler;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

import androidx.annotation.ColorInt;
import androidx.annotation.Nullable;

import com.torrorel.R;

import app.shared.core.channel.ChannelManager;
import app.shared.core.ui.ChannelView;
import app.shared.core.ui.TwoWayFragment;

import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;

public class CircleWaveView extends View {
    /**
     * Last handled touch action, ACTION_DOWN or ACTION_UP; it starts as 1, which equals ACTION_UP.
     * In hold mode the progress end listener reads it to tell whether the finger is still down.
     */
    public int touchMode = 1;
    public int talkMode = 1;
    /**
     * Only drawn once progress reaches 100; the wave animator overwrites the initial -1.
     */
    public float radius = -1;
    public float angle = 0f;
    public Bitmap readyBitmap;
    public Bitmap focusBitmap;
    public int readyResId;
    public int focusResId;
    /**
     * Progress in the range 0 to 100. Values of 100 or more mean the connection is complete, and
     * the value chooses which parts onDraw paints.
     */
    public float percentageOfConnection = 0f;
    public Paint circlePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    public Paint progressPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    public Paint backgroundPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    public Paint bitmapPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    public ObjectAnimator percentageAnimator;
    public ObjectAnimator radiusAnimator;
    public RectF dstRect;
    /**
     * Built from readyBitmap's size on first use and then reused for focusBitmap and for later
     * images, so all of them are expected to share that size.
     */
    public Rect srcRect;
    /**
     * When true, every touch is consumed without any effect.
     */
    public boolean cantTouch = false;
    /**
     * Must be a TwoWayFragment.StatusListener, because every use casts it to that type.
     */
    public StatusChangeListener listener = null;
    @Retention(RetentionPolicy.SOURCE)
    public @interface TalkMode {

    }

    public interface StatusChangeListener {
    }

    public CircleWaveView(Context context, @Nullable AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    public CircleWaveView(Context context, @Nullable AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init();
    }

    /**
     * Decodes the ready and focus images and clips each one to a circle up front, so onDraw only
     * scales them.
     */
    private void init() {
        circlePaint.setColor(getResources().getColor(R.color.waveCircleAnim));
        circlePaint.setStyle(Paint.Style.FILL);

        progressPaint.setColor(getResources().getColor(R.color.waveCircleProgressBar));
        progressPaint.setStyle(Paint.Style.STROKE);
        progressPaint.setStrokeWidth(15);

        backgroundPaint.setColor(getResources().getColor(R.color.waveCircleProgressBarBackground));
        backgroundPaint.setStyle(Paint.Style.STROKE);
        backgroundPaint.setStrokeWidth(15);

        readyResId = R.drawable.img_twoway_sub_ready;
        readyBitmap = BitmapFactory.decodeResource(getResources(), readyResId);
        readyBitmap = toCircleBitmap(readyBitmap);

        focusResId = R.drawable.img_twoway_sub_talking;
        focusBitmap = BitmapFactory.decodeResource(getResources(), focusResId);
        focusBitmap = toCircleBitmap(focusBitmap);
    }

    /**
     * Returns the shorter side, used as the diameter of the drawing area; a 300x400 view gives
     * 300, with the centre at 150,150.
     */
    private float getDefaultRadius() {
        return getHeight() > getWidth() ? getWidth() : getHeight();
    }

    /**
     * Runs from the current value to 99 over 3 s. It stops below 100, so the ring stays visible
     * and isComplete stays false until setPercentOfLoading pushes the value to 100.
     */
    private ObjectAnimator getProcessBarAnimator() {
        return createProcessBarAnimator(99f, 3000);
    }

    private RectF getRectDst() {
        // Square spanning 20% to 80% of the shorter side; a side of 300 gives (60,60,240,240). A
        // new RectF is built on each call.
        dstRect = new RectF(getDefaultRadius() * 0.2f, getDefaultRadius() * 0.2f, getDefaultRadius() * 0.8f, getDefaultRadius() * 0.8f);
        return dstRect;
    }

    private Rect getRectSrc() {
        if (srcRect == null) {
            srcRect = new Rect(0, 0, readyBitmap.getWidth(), readyBitmap.getHeight());
        }
        return srcRect;
    }

    private ObjectAnimator getWaveCircleAnimator() {
        // Cancels the previous pulse so that two animators never write radius at once.
        if (radiusAnimator != null) {
            radiusAnimator.cancel();
        }
        float averageRadius = getDefaultRadius() / 2;
        // Keyframes of 0.8, 1.0, 0.7 and 0.8 times half the side, so a side of 300 pulses 120,
        // 150, 105, 120 and repeats forever every 3.5 s.
        radiusAnimator = ObjectAnimator.ofFloat(this, "radius", averageRadius * 0.8f, averageRadius, averageRadius * 0.7f, averageRadius * 0.8f);
        radiusAnimator.setDuration(3500);
        radiusAnimator.setRepeatCount(ObjectAnimator.INFINITE);

        return radiusAnimator;
    }

    private void setAngle(float angle) {
        this.angle = angle;
    }

    private void setPercentageOfConnection(float percentageOfConnection) {
        this.percentageOfConnection = percentageOfConnection;
        // Converts percent to sweep degrees; 25 gives 90 and 100 gives a full 360.
        float angle = 360 * percentageOfConnection / 100;
        setAngle(angle);
        if (percentageOfConnection >= 100 && listener != null) {
            // loading finished: show the "tap to stop" hint on the two-way screen
            TwoWayFragment.StatusListener statusListener = (TwoWayFragment.StatusListener) listener;
            if (statusListener.this$0.isHintEnabled()) {
                statusListener.this$0.hintText.setVisibility(View.VISIBLE);
                TwoWayFragment fragment = statusListener.this$0;
                fragment.hintText.setText(fragment.getString(R.string.text_two_way_tap_stop));
            }
        }
        invalidate();
    }

    private void setRadius(float radius) {
        this.radius = radius;
        invalidate();
    }

    @Override
    public void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        if (percentageOfConnection >= 100) {
            // Three circles at full, three-quarter and half radius around the shorter side's
            // midpoint, so on a non-square view they sit toward the top-left.
            canvas.drawCircle(getDefaultRadius() / 2, getDefaultRadius() / 2, radius, circlePaint);
            canvas.drawCircle(getDefaultRadius() / 2, getDefaultRadius() / 2, radius * 3 / 4, circlePaint);
            canvas.drawCircle(getDefaultRadius() / 2, getDefaultRadius() / 2, radius / 2, circlePaint);
        }
        // The ring appears only strictly between 0 and 100; at 0 only the ready image is drawn.
        if (percentageOfConnection < 100 && percentageOfConnection > 0) {
            //background border
            canvas.drawArc(getRectDst(), -90, 360, false, backgroundPaint);
            // Starts at -90 degrees (12 o'clock) and sweeps clockwise by angle.
            canvas.drawArc(getRectDst(), -90, angle, false, progressPaint);
        }
        // The ready image is shown until complete, and the focus image after that.
        Bitmap tempBitmap = percentageOfConnection < 100 ? readyBitmap : focusBitmap;
        if (tempBitmap != null) {
            canvas.drawBitmap(tempBitmap, getRectSrc(), getRectDst(), bitmapPaint);
        }
    }

    @SuppressLint("ClickableViewAccessibility")
    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // Returns true so that the view keeps receiving the gesture, including the later
        // ACTION_UP.
        if (cantTouch) {
            return true;
        }
        switch (event.getAction()) {
            case MotionEvent.ACTION_DOWN:
                touchMode = MotionEvent.ACTION_DOWN;
                if (percentageOfConnection >= 100) {
                    getWaveCircleAnimator().start();
                } else {
                    // Starts loading only when no progress animation is running, so repeated
                    // presses during loading do nothing.
                    if (percentageAnimator == null || !(percentageAnimator.isRunning())) {
                        getProcessBarAnimator().start();
                        if (listener != null) {
                            TwoWayFragment.StatusListener statusListener = (TwoWayFragment.StatusListener) listener;
                            // In landscape with the hint disabled, pending handler messages are
                            // dropped before talking starts.
                            if (statusListener.this$0.getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE
                                    && !statusListener.this$0.isHintEnabled()) {
                                Handler handler = statusListener.this$0.handler;
                                if (handler != null) {
                                    handler.removeCallbacksAndMessages(null);
                                }
                            }
                            // Records the current channel so that the talking flag is set on that
                            // channel's ChannelView.
                            statusListener.channelIndex = statusListener.this$0.getCurrentChannel();
                            statusListener.this$0.hintText.setVisibility(View.INVISIBLE);
                            ChannelManager channelManager = statusListener.this$0.channelManager;
                            int channelIndex = statusListener.channelIndex;
                            ((ChannelView[]) channelManager.channels)[channelIndex].twoWay.setTalking(true);
                        }
                    }
                }

                // Tap mode: a touch while complete resets progress to 0, which hides the waves
                // even though the pulse started above keeps running, and then ends talking.
                if (talkMode == 1 && percentageOfConnection >= 100) {
                    setPercentageOfConnection(0);
                    if (listener != null) {
                        ((TwoWayFragment.StatusListener) listener).stopTalking();
                    }
                }
                break;

            case MotionEvent.ACTION_UP:
                touchMode = MotionEvent.ACTION_UP;
                // Hold mode: releasing the finger resets progress and stops both animators.
                if (talkMode == 2) {
                    setPercentageOfConnection(0);
                    // Each getter cancels the running animator before building a new one, so
                    // calling cancel on the result stops both. Cancelling the progress animator
                    // also fires its end listener, and with touchMode now ACTION_UP that listener
                    // takes the reset branch.
                    getProcessBarAnimator().cancel();
                    getWaveCircleAnimator().cancel();
                    if (listener != null) {
                        ((TwoWayFragment.StatusListener) listener).stopTalking();
                    }
                }
                break;
        }
        return true;
    }

    @Override
    public void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        int width = 0;
        int height = 0;

        int widthMode = MeasureSpec.getMode(widthMeasureSpec);
        width = MeasureSpec.getSize(widthMeasureSpec);

        int heightMode = MeasureSpec.getMode(heightMeasureSpec);
        height = MeasureSpec.getSize(heightMeasureSpec);

        // For wrap_content in both directions the view takes the ready image's size; otherwise it
        // uses the sizes from the spec as given.
        if (widthMode == MeasureSpec.AT_MOST && heightMode == MeasureSpec.AT_MOST) {
            width = readyBitmap.getWidth();
            height = readyBitmap.getHeight();
        }
        setMeasuredDimension(width, height);
    }

    public boolean isComplete() {
        return percentageOfConnection >= 100;
    }

    public void setPercentOfLoading(int percentOfLoading) {
        // Animates from the current value over 250 ms; passing 100 completes loading, which shows
        // the waves and the hint.
        ObjectAnimator objectAnimator = createProcessBarAnimator(percentOfLoading, 250);
        objectAnimator.start();
    }

    public void setCantTouch(boolean cantTouch) {
        this.cantTouch = cantTouch;
    }

    public void setOnStatusChangeListener(StatusChangeListener listener) {
        this.listener = listener;
    }

    public void setTalkMode(@TalkMode int talkMode) {
        this.talkMode = talkMode;
    }

    public final Bitmap toCircleBitmap(Bitmap bitmap) {
        // Paints an opaque circle whose diameter is the bitmap width, then draws with SRC_IN so
        // that only pixels inside the circle remain. A 100x80 bitmap gets a radius of 50 centred
        // at 50,40, cut off at top and bottom.
        Bitmap output = Bitmap.createBitmap(bitmap.getWidth(), bitmap.getHeight(), Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(output);
        Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);

        Rect rect = new Rect(0, 0, bitmap.getWidth(), bitmap.getHeight());

        canvas.drawCircle(bitmap.getWidth() / 2, bitmap.getHeight() / 2, bitmap.getWidth() / 2, paint);

        paint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.SRC_IN));
        canvas.drawBitmap(bitmap, rect, rect, paint);
        return output;
    }

    public void setImageResource(int resId) {
        // Replaces the ready image; srcRect keeps whatever size it cached first.
        readyResId = resId;
        readyBitmap = BitmapFactory.decodeResource(getResources(), readyResId);
        readyBitmap = toCircleBitmap(readyBitmap);
        invalidate();
    }

    public void setImageResourceFocus(int resId) {
        focusResId = resId;
        focusBitmap = BitmapFactory.decodeResource(getResources(), focusResId);
        focusBitmap = toCircleBitmap(focusBitmap);
        invalidate();
    }

    public void setWaveCircleColor(@ColorInt int color) {
        circlePaint.setColor(color);
    }

    public void setProcessBarColor(@ColorInt int color) {
        progressPaint.setColor(color);
    }

    public final ObjectAnimator createProcessBarAnimator(float percentage, int duration) {
        // Cancelling the previous animator still runs its end listener, which in tap mode starts
        // the pulse.
        if (percentageAnimator != null) {
            percentageAnimator.cancel();
        }
        // Starts from the current value, so an update continues the progress instead of restarting
        // it; at 40, calling setPercentOfLoading(100) runs 40 to 100 in 250 ms.
        percentageAnimator = ObjectAnimator.ofFloat(this, "percentageOfConnection", percentageOfConnection, percentage);
        percentageAnimator.setDuration(duration);
        percentageAnimator.addListener(new Animator.AnimatorListener() {
            @Override
            public void onAnimationStart(Animator animation) {

            }

            @Override
            public void onAnimationEnd(Animator animation) {
                if (talkMode == 1) {
                    getWaveCircleAnimator().start();
                } else if (talkMode == 2 && touchMode == MotionEvent.ACTION_DOWN) {
                    getWaveCircleAnimator().start();
                } else {
                    setPercentageOfConnection(0);
                    getWaveCircleAnimator().cancel();
                }
            }

            @Override
            public void onAnimationCancel(Animator animation) {

            }

            @Override
            public void onAnimationRepeat(Animator animation) {

            }
        });
        return percentageAnimator;
    }
}
