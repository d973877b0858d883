/*
 * newFragment stores the text in the fragment's arguments Bundle. onCreateView reads it back when
 * it inflates the layout, so the text comes back when the system recreates the fragment.
 */
package com.syvavio.android.ha.ui;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.syvavio.android.ha.R;

/**
 * Stands in for a section that has no screen of its own: it only shows the given text.
 */
public class DummySectionFragment extends Fragment {
	private static final String ARG_SECTION_TEXT = "DummySectionFragment.Args.Text";

	public static Fragment newFragment(String text) {
		DummySectionFragment fragment = new DummySectionFragment();
		Bundle args = new Bundle();
		args.putString(ARG_SECTION_TEXT, text);
		fragment.setArguments(args);

		return fragment;
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		// attachToRoot is false because the fragment manager adds the returned view to the
		// container itself.
		View view = inflater.inflate(R.layout.fragment_dummy_section, container, false);

		TextView sectionLabel = (TextView) view.findViewById(R.id.section_label);
		// The fragment must be built through newFragment; with the bare constructor getArguments()
		// returns null and this line throws.
		sectionLabel.setText(getArguments().getString(ARG_SECTION_TEXT));

		return view;
	}
}
