/*
 * Returns fixed strings that AWFragmentTutorialPage reads each time it builds this page's view.
 */
package com.cymenex.app.ui.fragments;

/**
 * Tutorial page 3: filtering what reaches the watch.
 */
public class AWFragmentTutorialThree extends AWFragmentTutorialPage {

	public static AWFragmentTutorialThree create() {
		return new AWFragmentTutorialThree();
	}

	/**
	 * The base class shows this title in bold Roboto.
	 */
	@Override
	protected String getTitle() {
		return "Only What Matters";
	}

	@Override
	protected String getText() {
		return "Choose which e-mail labels, contacts and alerts reach your watch, and when it stays quiet.";
	}
}
