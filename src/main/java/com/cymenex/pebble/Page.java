package com.cymenex.pebble;

import android.content.Context;

import com.cymenex.UIStructs.Color;
import com.cymenex.UIStructs.Event;
import com.cymenex.UIStructs.ImageLayer;
import com.cymenex.UIStructs.Layer;
import com.cymenex.UIStructs.Rect;
import com.cymenex.UIStructs.TextLayer;
import com.cymenex.UIStructs.Window;

import java.util.Date;

/**
 * One page shown by a MultiPageScrollController, which sets itself on the page in setPages.
 */
public abstract class Page {

	protected MultiPageScrollController multiPageScrollController;

	public void setMultiPageScrollController(MultiPageScrollController multiPageScrollController) {
		this.multiPageScrollController = multiPageScrollController;
	}

	/**
	 * Does nothing until the page is attached to a controller.
	 */
	public void onUpdated(Context ctx) {
		if (multiPageScrollController != null) {
			// Notify multiPageScrollController that this page updated
			multiPageScrollController.onPageUpdated(ctx, this);
		}
	}

	/**
	 * Creates a scrollable content layer
	 */
	protected Layer createContentLayer(ColorScheme colorScheme) {
		return null;
	}

	/**
	 * Creates a preview layer which will be shown when scrolling to the next page.
	 */
	protected Layer createPreviewLayer(ColorScheme colorScheme, Window window, Event highLightEvent, Event[] stopHighLightEvents) {
		return null;
	}

	/**
	 * Called when scrolling down hits the bottom
	 */
	public void onHitBottom() {}

	public boolean isUrgent() {
		return false;
	}

	/**
	 * The timestamp is in seconds since epoch. Future timestamps give "just now", and larger units
	 * are truncated. For example, 150 seconds gives "2 mins ago" and 7200 gives "2 hrs ago".
	 */
	public String createTimestampString(long timestamp) {
		long curTime = new Date().getTime() / 1000;
		long timeAgo = curTime - timestamp;

		String timeAgoString;
		if (timeAgo < 60) {
			timeAgoString = "just now";
		} else if (timeAgo < 60 * 60) {
			timeAgoString = (Math.round(timeAgo / 60)) + " mins ago";
		} else if (timeAgo < 60 * 60 * 24) {
			timeAgoString = (Math.round(timeAgo / 60 / 60)) + " hrs ago";
		} else {
			timeAgoString = (Math.round(timeAgo / 60 / 60 / 24)) + " days ago";
		}
		return timeAgoString;
	}

	/**
	 * Create a standard header with a time section and heading
	 * @param iconUrl The URL of the icon. Set this to null if you don't want an icon.
	 * @param timestamp The seconds since epoch to create a nice timestamp string ('xx hrs ago'). Pass 0 if you want the string to be 'just now'.
	 * @param heading The heading string to display at the bottom of the header
	 * @return Header layer
	 */
	public Layer createStandardHeader(ColorScheme colorScheme, String iconUrl, long timestamp, String heading) {
		// The header is 50 high, with the heading 22 down below the icon and time.
		Layer containerLayer = new Layer(new Rect(0, 0, PebbleConstants.SCREEN_WIDTH, 50));
		containerLayer.setBackgroundColor(Color.CLEAR);

		// Icon layer
		if (iconUrl != null) {
			ImageLayer iconLayer = new ImageLayer(new Rect(28, 5, 0, 0), iconUrl);
			containerLayer.addChild(iconLayer);
		}

		// Timestamp layer
		String timeAgoString = "just now";
		// A timestamp of 0 skips the calculation and keeps "just now".
		if (timestamp != 0) {
			timeAgoString = createTimestampString(timestamp);
		}
		TextLayer timeLayer = new TextLayer(new Rect(51, 0, 80, 25), TextLayer.Font.GOTHIC_18, timeAgoString);
		timeLayer.setTextColor(Color.BLACK);
		containerLayer.addChild(timeLayer);

		// Header layer
		int topMargin = 22;
		TextLayer headingLayer = new TextLayer(new Rect(PebbleConstants.SCREEN_INSET, topMargin, PebbleConstants.CONTENT_AREA_WIDTH, 30), TextLayer.Font.GOTHIC_18_BOLD, heading);
		headingLayer.setTextAlignment(TextLayer.TextAlignment.CENTER);
		colorScheme.apply(headingLayer);
		containerLayer.addChild(headingLayer);

		return containerLayer;
	}

	/**
	 * Called when the window for this page has been created, and can be used to set up the window (for example to add listeners or actions).
	 */
	public abstract void onCreate(Context ctx, Window win);

	public abstract String getAnalyticsName();

}
