package com.syvavio.android.view.sva2;

import android.annotation.SuppressLint;
import android.content.Context;
import android.util.AttributeSet;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.ScaleGestureDetector;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

/**
 * Frame layout hosting a single child that can be zoomed and panned.
 */
public class ZoomView extends FrameLayout {
	public static final float MIN_SCALE = 1f;
	public static final float MAX_SCALE = 5f;
	public static final int DOUBLE_TAP_MAX_SCALE = 2;


	private View zoomChild;
	private OnZoomListener listener;

	private float scale = MIN_SCALE;
	private float translationX = 0;
	private float translationY = 0;
	private ScaleGestureDetector mScaleDetector = new ScaleGestureDetector(getContext(),
			new ScaleGestureDetector.SimpleOnScaleGestureListener() {
		@Override
		public boolean onScale(ScaleGestureDetector detector) {
			float initScale = scale;
			scale = between(scale * detector.getScaleFactor(), MIN_SCALE, MAX_SCALE);
			// Keeps the content point under the focus in place: it lies at (focus - translation) / initScale.
			translationX -= (scale - initScale) * (detector.getFocusX() - translationX) / initScale;
			translationY -= (scale - initScale) * (detector.getFocusY() - translationY) / initScale;
			adjustPosition();
			if (listener != null) {
				listener.onScale(scale);
				listener.onTrans(translationX, translationY);
			}
			return true;
		}

	});

	private GestureDetector mDetector = new GestureDetector(getContext(),
			new GestureDetector.SimpleOnGestureListener() {
		@Override
		public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX, float distanceY) {
			translationX -= distanceX;
			translationY -= distanceY;
			adjustPosition();
			if (listener != null) {
				listener.onTrans(translationX, translationY);
			}
			return false;
		}

		@Override
		public boolean onDoubleTapEvent(MotionEvent event) {
			float initScale = scale;
			boolean isDetect = System.currentTimeMillis() - lastDoubleTapTime >= DETECTION_DURATION;
			if (!isDetect) {
				// ignore events arriving too soon after the last handled double tap
				return false;
			} else {
				lastDoubleTapTime = System.currentTimeMillis();
			}

			scale = scale > MIN_SCALE ? MIN_SCALE : DOUBLE_TAP_MAX_SCALE;
			float diffScale = scale - initScale;
			translationX -= event.getX() * diffScale;
			translationY -= event.getY() * diffScale;
			adjustPosition();
			if (listener != null) {
				listener.onScale(scale);
				listener.onTrans(translationX, translationY);
			}
			return true;
		}

	});

	public ZoomView(Context context) {
		super(context);
	}

	public ZoomView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public ZoomView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
	}

	private boolean ePTZControl;
	public void setePTZ(boolean ePTZControl) {
		this.ePTZControl = ePTZControl;
	}
	@Override
	public void addView(View child, int index, ViewGroup.LayoutParams params) {
		if (getChildCount() > 0) {
			throw new IllegalStateException("ZoomView can host only one direct child");
		}
		zoomChild = child;
		super.addView(child, index, params);
	}

	public void addOnZoomListener(OnZoomListener listener) {
		this.listener = listener;
	}

	@SuppressLint("ClickableViewAccessibility")
	@Override
	public boolean onTouchEvent(MotionEvent event) {
		super.onTouchEvent(event);
		if (ePTZControl) {
			mScaleDetector.onTouchEvent(event);
			mDetector.onTouchEvent(event);
		}
		// Without ePTZ the touch goes on to the parent (the players' tap listeners).
		return ePTZControl;
	}


	private static final int DETECTION_DURATION = 300;// minimum interval between handled double taps, in ms
	private static long lastDoubleTapTime = 0;// time of the last handled double tap

	/**
	 * Clamps the translation so the scaled child keeps covering the view.
	 */
	private void adjustPosition() {
		translationX = between(translationX, -getWidth() * (scale - 1), 0);
		translationY = between(translationY, -getHeight() * (scale - 1), 0);
		zoomChild.setTranslationX(translationX);
		zoomChild.setTranslationY(translationY);
	}

	/**
	 * Clamps a value into a range.
	 * @param now
	 * @param min
	 * @param max
	 * @return min if now &lt; min, max if now &gt; max, otherwise now.
	 */
	private float between(float now, float min, float max) {
		return Math.max(min, Math.min(max, now));
	}

	public interface OnZoomListener {
		public void onScale(float scale);

		public void onTrans(float x, float y);
	}
}
