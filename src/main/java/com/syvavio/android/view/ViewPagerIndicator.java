package com.syvavio.android.view;

import android.content.Context;
import android.support.v4.view.ViewPager;
import android.util.AttributeSet;
import android.view.View;

/**
 * A row of circles, one per page of a ViewPager, the current one filled (styleable
 * ViewPagerIndicator). It passes the pager's page events on to its listener.
 * Placeholder: drawing and binding to the pager are not written yet.
 */
public class ViewPagerIndicator extends View {

	public interface OnPageChangeListener {
		void onPageScrollStateChanged(int state);

		void onPageScrolled(int position, float positionOffset, int positionOffsetPixels);

		void onPageSelected(int position);
	}

	public ViewPagerIndicator(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public void setViewPager(ViewPager viewPager) {
		throw new UnsupportedOperationException("not written yet");
	}

	public void setOnPageChangeListener(OnPageChangeListener listener) {
		throw new UnsupportedOperationException("not written yet");
	}
}
