/*
 * Gives AWFragmentTutorialPage the welcome title and text, which its onCreateView sets into the
 * page layout.
 */
package com.cymenex.app.ui.fragments;

/**
 * Tutorial page 1: the welcome.
 */
public class AWFragmentTutorialOne extends AWFragmentTutorialPage {

	/**
	 * Takes no arguments; each call makes a fresh page.
	 */
	public static AWFragmentTutorialOne create() {
		return new AWFragmentTutorialOne();
	}

	@Override
	protected String getTitle() {
		return "Welcome to Cymenex";
	}

	@Override
	protected String getText() {
		return "Your messages, e-mail, calendar and weather on your Pebble, sorted so the important things come first.";
	}
}
