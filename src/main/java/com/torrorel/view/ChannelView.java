/*
 * Shows a channel's latest snapshot bitmap, fitted inside a padding border by an image matrix, and
 * lets the user pinch-zoom and drag-pan it. The channel calls onFrameUpdate, which queues run() on
 * the UI thread; run() draws at most one frame per 33 ms and falls back to a shared default frame
 * when there is no snapshot. The drawn matrix is _default (fit and center, rebuilt by checkMatrix
 * when the bitmap size changes) followed by _transform (the user's zoom and pan). Freezing removes
 * the view as a channel viewer, so frame updates stop reaching it.
 */
package com.torrorel.view;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.util.AttributeSet;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.ScaleGestureDetector;
import android.widget.ImageView;

import com.torrorel.R;
import com.torrorel.model.Channel;
import com.torrorel.model.IChannelViewer;

/*
 * The visual presenter of a channel
 */
public class ChannelView extends ImageView implements IChannelViewer, Runnable {

	/**
	 * Shared by all instances and decoded lazily on first need.
	 */
	private static Bitmap _defaultFrame = null;

	private boolean _forzen = false;
	private boolean _freezIfHasFrame = false;
	private Channel _channel = null;
	/**
	 * Time of the last frame drawn by run(), used to throttle redraws.
	 */
	private long lastTime = 0;
	
	public ChannelView(Context context) {
		super(context);
		init(context);
	}
	public ChannelView(Context context, AttributeSet attrs) {
		super(context, attrs);
		init(context);
	}
	
	private float actualWidth = -1;
	private float actualHeight = -1;
	private float orgWidth = -1;
	private float orgHeight = -1;
	private float scale = 1;
	/**
	 * Zoom factor of _transform, read back from the matrix in updateMatrix; getIsZooming compares
	 * it with 1.
	 */
	private float curScale = 1;
	private float PADDING = 5;
	private Matrix _default = new Matrix();
	private Matrix _transform = new Matrix();
	private ScaleGestureDetector _scaleGesture;
	private GestureDetector _gesture;
	
	private void updateMatrix() {
		boolean before = getIsZooming();
		float values[] = new float[9];
		values[0] = values[1] = values[2] = values[3] = values[4] = values[5] = values[6] = values[7] = values[8] = 0;
		_transform.getValues(values);
		
		// Gestures post only uniform scales and translations, so the x-scale entry is the zoom
		// factor; zooming out below 1 resets the whole transform, discarding any pan as well.
		curScale = values[0];
		if (curScale < 1) {
			_transform.reset();
			curScale = 1;
		} 		
		// _default is applied first and _transform second, so zoom and pan work in view
		// coordinates, the same space as the gesture focus points and scroll distances.
		Matrix matrix = new Matrix();
		matrix.reset();
		matrix.postConcat(_default);
		matrix.postConcat(_transform);
		setImageMatrix(matrix);
		
		if (before != getIsZooming())
			OnZoomStateChanged();
	}
	
	private void checkMatrix(float bmWidth, float bmHeight) {
		// Nothing is computed until both the view and the bitmap have a non-zero size; orgWidth
		// stays unchanged, so a later call tries again.
		if ((bmWidth * bmHeight == 0) || (getWidth() * getHeight() == 0))
			return;
		// The fit is rebuilt only when the bitmap size changes; setVideoPadding sets orgWidth to
		// -1 to force a rebuild.
		if (orgWidth == bmWidth && orgHeight == bmHeight)
			return;
		
		orgWidth = bmWidth;
		orgHeight = bmHeight;;
		actualWidth = getWidth() - PADDING * 2;
		actualHeight = getHeight() - PADDING * 2;
		setPadding((int)PADDING, (int)PADDING, (int)PADDING, (int)PADDING);
		// Example: a 410x310 view with padding 5 gives 400x300; a 800x400 bitmap gets min(0.5,
		// 0.75) = 0.5, drawn 400x200 and centered vertically.
		scale = Math.min(actualWidth / orgWidth, actualHeight / orgHeight);
		_default.reset();
		// Move the bitmap's center to the origin, scale it, then move it to the center of the area
		// inside the padding.
		_default.postTranslate(-orgWidth/2, -orgHeight/2);
		_default.postScale(scale, scale);
		_default.postTranslate(actualWidth/2, actualHeight/2);
		updateMatrix();
	}
	
	private void init(Context context) {
		setBackgroundResource(R.drawable.layout_video_frame);
		setScaleType(ImageView.ScaleType.MATRIX);
		_scaleGesture = new ScaleGestureDetector(context, new ScaleGestureDetector.OnScaleGestureListener() {
			@Override
			public void onScaleEnd(ScaleGestureDetector detector) {
				
			}
			@Override
			public boolean onScaleBegin(ScaleGestureDetector detector) {
				return true;
			}
			@Override
			public boolean onScale(ScaleGestureDetector detector) {
				Matrix m = _transform;
				// Scaling around the focus point keeps the content under the fingers in place.
				m.postTranslate(-detector.getFocusX(), -detector.getFocusY());
				m.postScale(detector.getScaleFactor(), detector.getScaleFactor());
				m.postTranslate(detector.getFocusX(), detector.getFocusY());
				updateMatrix();
				return true;
			}
		});
		_gesture = new GestureDetector(context, new GestureDetector.SimpleOnGestureListener() {
			@Override
			public boolean onScroll(MotionEvent e1, MotionEvent e2,
					float distanceX, float distanceY) {
				// Dragging pans only while zoomed in.
				if (curScale < 1.01)
					return false;
				
				Matrix m = _transform;
				// distanceX/Y are the previous minus the current position, so they are negated to
				// make the image follow the finger.
				m.postTranslate(-distanceX, -distanceY);
				updateMatrix();
				
				return true;
			}
			
			@Override
			public boolean onDoubleTap(MotionEvent e) {
				OnDoubleTap();
				return false;
			};
		});
	}	
	
	private Bitmap getDefaultFrame() {
		if (_channel != null && _channel.snapshot() != null)
			return _channel.snapshot();
		
		if (_defaultFrame == null) {
			_defaultFrame = BitmapFactory.decodeResource(getResources(), R.drawable.nosignal);
		}
		return _defaultFrame;
	}
	private boolean isPressed = false;
	private int maxPoints = 0;

	
	@Override
	public boolean onTouchEvent(MotionEvent event) {

		// Only a single-finger touch that ends while not zoomed reaches the base click handling on
		// release, so pinches and pans do not count as clicks.
		switch(event.getActionMasked()) 
		{	
		case MotionEvent.ACTION_DOWN:
			maxPoints = 0;
			isPressed = true;
			super.onTouchEvent(event);
			break;
		case MotionEvent.ACTION_UP:
			isPressed = false;
			if (maxPoints == 1 && !getIsZooming()) {
				super.onTouchEvent(event);
			}
			break;
		}
		
		// This runs after the switch, so a new press records at least its own pointer count before
		// any later release is checked.
		if (isPressed)
			maxPoints = Math.max(maxPoints, event.getPointerCount());
		_scaleGesture.onTouchEvent(event);
		_gesture.onTouchEvent(event);
		this.invalidate();
		return true;
	}
	
	public Channel getChannel() {
		return _channel;
	}
	public void setChannel(Channel channel) {
		// Unregister from the old channel before switching, so it stops sending frames here.
		if (_channel != null)
			_channel.removeViewer(this);
		
		_channel = channel;
		
		if (_channel != null) {
			Bitmap bmp = _channel.snapshot();
			if (bmp != null) {
				setImageBitmap(bmp);
			}
		}
		onViewStateChanged();
	}
	
	public boolean getForzen() {
		return _forzen;
	}
	
	public void setForzen(boolean value) {
		if (_forzen != value) {
			_forzen = value;
			onViewStateChanged();
		}
	}	
	
	/**
	 * One-shot flag: run() freezes the view after the next frame that has a snapshot.
	 */
	public void freezIfHasFrame() {
		_freezIfHasFrame = true;
	}	
	
	public void setVideoPadding(float value) {
		PADDING = value;
		setPadding((int)PADDING, (int)PADDING, (int)PADDING, (int)PADDING);
		this.orgWidth = this.orgHeight = -1;
		
	}
	@Override
	public void setImageBitmap(Bitmap bm) {

		// A null bitmap is ignored and the current image stays.
		if (bm != null) {
			int bmWidth = bm.getWidth();
			int bmHeight = bm.getHeight();
			
			// The matrix is fitted to the new size before the bitmap is shown.
			checkMatrix(bmWidth, bmHeight);
			super.setImageBitmap(bm);
		}
	}
	
	@Override
	public void onFrameUpdate(Channel channel) {
		// Posting moves the redraw onto the view's UI thread.
		this.post(this);
	}

	@Override
	public void run() {
		Channel channel = _channel;
		
		long now = System.currentTimeMillis();
		
		// Example: updates at 0, 20 and 40 ms draw at 0 and 40; the one at 20 is dropped and is
		// not redrawn later.
		if (channel == null || now - lastTime < 33)
			return;
		
		lastTime = now;
		Bitmap data = channel.snapshot();
		if (data == null) {
			if (_defaultFrame == null) {
				_defaultFrame = BitmapFactory.decodeResource(getResources(), R.drawable.nosignal);
			}
			setImageBitmap(_defaultFrame);
		} else {
			setImageBitmap(data);
			if (_freezIfHasFrame) {
				_freezIfHasFrame = false;
				setForzen(true);
			}
		}
	}
	
	/**
	 * Frozen views stop receiving frames; unfrozen ones register again.
	 */
	private void onViewStateChanged() {
		if (_channel != null) {
			if (_forzen)
				_channel.removeViewer(this);
			else
				_channel.addViewer(this);
		}
	}
	@Override
	public void onLayout(boolean changed, int left, int top, int right,
			int bottom) {
		super.onLayout(changed, left, top, right, bottom);
		// Each layout applies a frame again, so checkMatrix can fit it once the view has a real
		// size.
		setImageBitmap(getDefaultFrame());
	}
	
	private OnDoubleTapListener dblclistener;
	
	public void setOnDoubleTapListener(OnDoubleTapListener l) {
		dblclistener = l;
	}
	
	public interface OnDoubleTapListener {
		void onDoubleTap(ChannelView view);
	}
	
	protected void OnDoubleTap() {
		if (dblclistener != null) {
			dblclistener.onDoubleTap(this);
		}
	}
	
	public boolean getIsZooming() {
		return curScale > 1;
	}
	
	public float getZoomScale() {
		return curScale;
	}
	
	private OnZoomingListener zoomListener;
	
	public void setOnZoomingListener(OnZoomingListener l) {
		this.zoomListener = l;
	}
	
	public interface OnZoomingListener {
		void OnZoomStateChanged(ChannelView view);
	}
	
	protected void OnZoomStateChanged() {
		if (zoomListener != null) {
			zoomListener.OnZoomStateChanged(this);
		}
	}
	
}
