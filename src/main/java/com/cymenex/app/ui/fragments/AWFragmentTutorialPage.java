package com.cymenex.app.ui.fragments;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.cymenex.android.R;
import com.cymenex.app.ui.AWUIUtils;

/**
 * One page of the onboarding pager: a title and a short text. The sign-in button sits outside
 * the pager, in the tutorial activity.
 */
public abstract class AWFragmentTutorialPage extends Fragment {

	protected abstract String getTitle();

	protected abstract String getText();

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View rootView = inflater.inflate(R.layout.fragment_cymenex_tutorial_page, container, false);

		TextView titleView = (TextView) rootView.findViewById(R.id.tutorial_page_title);
		titleView.setTypeface(AWUIUtils.getRobotoBold(getActivity()));
		titleView.setText(getTitle());
		((TextView) rootView.findViewById(R.id.tutorial_page_text)).setText(getText());

		return rootView;
	}
}
