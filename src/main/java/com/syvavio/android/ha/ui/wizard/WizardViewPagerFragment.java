/*
 * Shows a list of wizard pages in a ViewPager, with a ViewPagerIndicator bound to it. The pages
 * are given to newFragment and served by an inner FragmentPagerAdapter that reads the outer list.
 * Page changes come through the indicator's listener, which marks a change when a page is selected
 * and clears the mark once scrolling goes idle.
 */
package com.syvavio.android.ha.ui.wizard;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentPagerAdapter;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.syvavio.android.ha.R;
import com.syvavio.android.view.ViewPagerIndicator;

import java.util.Collections;
import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class WizardViewPagerFragment extends Fragment implements
		ViewPagerIndicator.OnPageChangeListener {
	private static final Logger logger = LoggerFactory
			.getLogger(WizardViewPagerFragment.class);

	/**
	 * An instance built without newFragment has this empty list, so its pager shows no pages.
	 */
	private List<Fragment> fragments = Collections.emptyList();

	private ViewPager viewPager;
	private ViewPagerIndicator viewPagerIndicator;
	private PagerAdapter pagerAdapter;

	/**
	 * Becomes true when a page is selected and false again once the pager reports
	 * SCROLL_STATE_IDLE.
	 */
	private boolean fragmentChanged;

	public static WizardViewPagerFragment newFragment(List<Fragment> fragments) {
		WizardViewPagerFragment fragment = new WizardViewPagerFragment();
		// The caller's list is stored by reference rather than copied.
		fragment.fragments = fragments;

		return fragment;
	}

	public class WizardViewPagerAdapter extends FragmentPagerAdapter {

		public WizardViewPagerAdapter(Fragment fragment) {
			// Using the child fragment manager keeps the pages nested inside this fragment, not in
			// the activity.
			super(fragment.getChildFragmentManager());
		}

		@Override
		public Fragment getItem(int position) {
			return fragments.get(position);
		}

		@Override
		public int getCount() {
			return fragments.size();
		}

	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// The adapter is made once per fragment instance and reattached each time onCreateView
		// builds a new pager.
		pagerAdapter = new WizardViewPagerAdapter(this);
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		View view = inflater.inflate(R.layout.fragment_wizard_view_pager,
				container, false);

		viewPager = (ViewPager) view.findViewById(R.id.viewPager);
		viewPager.setAdapter(pagerAdapter);

		viewPagerIndicator = (ViewPagerIndicator) view
				.findViewById(R.id.viewPagerIndicator);
		viewPagerIndicator.setViewPager(viewPager);
		// The page listener is registered on the indicator, not directly on the ViewPager.
		viewPagerIndicator.setOnPageChangeListener(this);

		return view;
	}

	@Override
	public void onPageScrollStateChanged(int state) {
		logger.trace("onPageScrollStateChanged: {}", state);

		if (fragmentChanged && (state == ViewPager.SCROLL_STATE_IDLE)) {
			fragmentChanged = false;
		}
	}

	@Override
	public void onPageScrolled(int position, float positionOffset,
			int positionOffsetPixels) {
	}

	@Override
	public void onPageSelected(int position) {
		logger.debug("onPageSelected: {}", position);

		fragmentChanged = true;
	}

}
