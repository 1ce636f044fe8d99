/*
 * Provides the quick-replies title and text; AWFragmentTutorialPage inflates the shared page
 * layout and fills both in.
 */
package com.cymenex.app.ui.fragments;

/**
 * Tutorial page 2: quick replies.
 */
public class AWFragmentTutorialTwo extends AWFragmentTutorialPage {

	/**
	 * A plain factory; neither this class nor its base holds any fields.
	 */
	public static AWFragmentTutorialTwo create() {
		return new AWFragmentTutorialTwo();
	}

	@Override
	protected String getTitle() {
		return "Quick Replies";
	}

	@Override
	protected String getText() {
		return "Answer an SMS or a meeting invite from your wrist with a reply you chose in advance.";
	}
}
