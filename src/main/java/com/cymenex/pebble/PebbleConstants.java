package com.cymenex.pebble;

/**
 * Constants regarding the Pebble watch and app layout
 */
public class PebbleConstants {

	/**
	 * Screen size in pixels.
	 */
	public static final int SCREEN_WIDTH = 144;
	public static final int SCREEN_HEIGHT = 168;

	// Height of default system status bar
	public static final int SYSTEM_BAR_HEIGHT = 16;
	/**
	 * 168-16=152.
	 */
	public static final int SCREEN_HEIGHT_WITH_BAR = SCREEN_HEIGHT - SYSTEM_BAR_HEIGHT;

	// Width of default action "bar"
	public static final int ACTION_BAR_WIDTH = 20;
	/**
	 * Width inside the inset on both sides: 144-2*5=134.
	 */
	public static final int CONTENT_AREA_WIDTH = SCREEN_WIDTH - 2 * PebbleConstants.SCREEN_INSET;

	// Cards
	public static final int CARD_ICONS_HEIGHT = 32;
	/**
	 * Half the screen height, 84.
	 */
	public static final int CARD_HEIGHT = SCREEN_HEIGHT / 2;
	public static final int WATCHFACE_HEADER_HEIGHT = CARD_HEIGHT;
	public static final int TIME_SECTION_HEIGHT = 52;

	// Standard squared inset
	public static final int SCREEN_INSET = 5;

}
