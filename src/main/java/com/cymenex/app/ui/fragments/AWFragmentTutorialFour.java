/*
 * Supplies the fixed title and text that AWFragmentTutorialPage's onCreateView puts into the page
 * layout.
 */
package com.cymenex.app.ui.fragments;

/**
 * Tutorial page 4: acting from the watch.
 */
public class AWFragmentTutorialFour extends AWFragmentTutorialPage {

	public static AWFragmentTutorialFour create() {
		return new AWFragmentTutorialFour();
	}

	@Override
	protected String getTitle() {
		return "Leave Your Phone in Your Pocket";
	}

	@Override
	protected String getText() {
		// Signing in happens through the tutorial activity's button, which sits outside the pager.
		return "Read, reply, archive and mark as read without taking your phone out. Sign in to begin.";
	}
}
