/*
 * Draws one dot per page of an attached ViewPager along a row or column, with a filled dot that
 * slides between them as the pager scrolls. setViewPager registers this view as the pager's page
 * listener. The page callbacks then update currentPage, pageOffset and scrollState, which onDraw
 * reads, and pass each event on to the optional listener. The page count comes from the pager's
 * adapter and is 0 without a pager or adapter, in which case nothing is drawn.
 */
package com.syvavio.android.view;

import android.content.Context;
import android.content.res.Resources;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.util.AttributeSet;
import android.view.View;
import android.widget.LinearLayout;

import com.syvavio.android.R;

/**
 * A row of circles, one per page of a ViewPager, the current one filled (styleable
 * ViewPagerIndicator). It passes the pager's page events on to its listener.
 */
public class ViewPagerIndicator extends View implements ViewPager.OnPageChangeListener {

	public interface OnPageChangeListener {
		void onPageScrollStateChanged(int state);

		void onPageScrolled(int position, float positionOffset, int positionOffsetPixels);

		void onPageSelected(int position);
	}

	private final Paint pagePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
	private final Paint strokePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
	private final Paint fillPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
	/**
	 * Dot radius in pixels. Dot centers are 3 * radius apart, leaving a gap of one radius between
	 * dots.
	 */
	private float radius;
	private int orientation;
	private boolean centered;

	private ViewPager viewPager;
	private OnPageChangeListener listener;
	private int currentPage;
	private float pageOffset;
	private int scrollState;

	public ViewPagerIndicator(Context context, AttributeSet attrs) {
		super(context, attrs);
		Resources res = getResources();
		TypedArray a = context.obtainStyledAttributes(attrs, R.styleable.ViewPagerIndicator);
		orientation = a.getInt(R.styleable.ViewPagerIndicator_android_orientation,
				res.getInteger(R.integer.default_view_pager_indicator_orientation));
		centered = a.getBoolean(R.styleable.ViewPagerIndicator_centered,
				res.getBoolean(R.bool.default_view_pager_indicator_centered));
		radius = a.getDimension(R.styleable.ViewPagerIndicator_radius,
				res.getDimension(R.dimen.default_view_pager_indicator_radius));
		pagePaint.setStyle(Paint.Style.FILL);
		pagePaint.setColor(a.getColor(R.styleable.ViewPagerIndicator_pageColor,
				res.getColor(R.color.default_view_pager_indicator_page_color)));
		strokePaint.setStyle(Paint.Style.STROKE);
		strokePaint.setColor(a.getColor(R.styleable.ViewPagerIndicator_strokeColor,
				res.getColor(R.color.default_view_pager_indicator_stroke_color)));
		strokePaint.setStrokeWidth(a.getDimension(R.styleable.ViewPagerIndicator_strokeWidth,
				res.getDimension(R.dimen.default_view_pager_indicator_stroke_width)));
		fillPaint.setStyle(Paint.Style.FILL);
		fillPaint.setColor(a.getColor(R.styleable.ViewPagerIndicator_fillColor,
				res.getColor(R.color.default_view_pager_indicator_fill_color)));
		a.recycle();
	}

	public void setViewPager(ViewPager viewPager) {
		this.viewPager = viewPager;
		viewPager.addOnPageChangeListener(this);
		currentPage = viewPager.getCurrentItem();
		// The page count changes the measured size, so a new layout is requested as well as a
		// redraw.
		requestLayout();
		invalidate();
	}

	public void setOnPageChangeListener(OnPageChangeListener listener) {
		this.listener = listener;
	}

	private int getPageCount() {
		PagerAdapter adapter = (viewPager == null) ? null : viewPager.getAdapter();
		return (adapter == null) ? 0 : adapter.getCount();
	}

	@Override
	protected void onDraw(Canvas canvas) {
		super.onDraw(canvas);
		int count = getPageCount();
		if (count == 0) {
			return;
		}
		boolean horizontal = (orientation == LinearLayout.HORIZONTAL);
		int longSize = horizontal ? getWidth() : getHeight();
		int longPaddingBefore = horizontal ? getPaddingLeft() : getPaddingTop();
		int longPaddingAfter = horizontal ? getPaddingRight() : getPaddingBottom();
		float step = radius * 3;
		float longStart = longPaddingBefore + radius;
		if (centered) {
			// The dots span (count - 1) * step + 2 * radius, which equals count * step - radius,
			// and half of the leftover room is added. Example: 3 dots of radius 4 (step 12) in 60
			// pixels between the paddings span 32, so 14 is added and the first center lands at
			// padding + 4 + 14.
			longStart += ((longSize - longPaddingBefore - longPaddingAfter) - count * step + radius) / 2f;
		}
		// Across the axis, the center sits one radius plus the stroke width inside the padding,
		// which matches the 2 * stroke margin that onMeasure reserves.
		float shortOffset = (horizontal ? getPaddingTop() : getPaddingLeft()) + radius
				+ strokePaint.getStrokeWidth();

		for (int i = 0; i < count; i++) {
			drawCircle(canvas, horizontal, longStart + i * step, shortOffset, pagePaint);
			// A stroke width of 0 skips the outline pass, leaving plain filled page dots.
			if (strokePaint.getStrokeWidth() > 0) {
				drawCircle(canvas, horizontal, longStart + i * step, shortOffset, strokePaint);
			}
		}
		// The filled dot is drawn last, on top, at a fractional position: page 1 with offset 0.25
		// lands a quarter step past the second dot.
		drawCircle(canvas, horizontal, longStart + (currentPage + pageOffset) * step, shortOffset, fillPaint);
	}

	private void drawCircle(Canvas canvas, boolean horizontal, float along, float across, Paint paint) {
		if (horizontal) {
			canvas.drawCircle(along, across, radius, paint);
		} else {
			canvas.drawCircle(across, along, radius, paint);
		}
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		boolean horizontal = (orientation == LinearLayout.HORIZONTAL);
		int count = getPageCount();
		int stroke = (int) Math.ceil(strokePaint.getStrokeWidth());
		// Dots of width 2 * radius with a radius-wide gap between neighbours; max keeps the gap
		// term from going negative when count is 0. Example: 3 dots of radius 4 give 24 + 8 = 32,
		// plus twice the rounded-up stroke.
		int longSide = (int) Math.ceil(count * 2 * radius + Math.max(0, count - 1) * radius) + 2 * stroke;
		int shortSide = (int) Math.ceil(2 * radius) + 2 * stroke;
		int width = (horizontal ? longSide : shortSide) + getPaddingLeft() + getPaddingRight();
		int height = (horizontal ? shortSide : longSide) + getPaddingTop() + getPaddingBottom();
		// resolveSize lets an exact or at-most spec from the parent override or cap the wanted
		// size.
		setMeasuredDimension(resolveSize(width, widthMeasureSpec), resolveSize(height, heightMeasureSpec));
	}

	@Override
	public void onPageScrollStateChanged(int state) {
		scrollState = state;
		if (listener != null) {
			listener.onPageScrollStateChanged(state);
		}
	}

	@Override
	public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
		currentPage = position;
		pageOffset = positionOffset;
		invalidate();
		if (listener != null) {
			listener.onPageScrolled(position, positionOffset, positionOffsetPixels);
		}
	}

	@Override
	public void onPageSelected(int position) {
		// While dragging, onPageScrolled moves the circle; otherwise it jumps to the page.
		if (scrollState == ViewPager.SCROLL_STATE_IDLE) {
			currentPage = position;
			pageOffset = 0;
			invalidate();
		}
		if (listener != null) {
			listener.onPageSelected(position);
		}
	}
}
