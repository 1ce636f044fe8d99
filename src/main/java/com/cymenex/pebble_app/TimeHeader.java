/*
 * Builds a fixed-size header layer with the time on the left and up to four small right-aligned
 * lines on the right: date, weekday, watch battery and phone battery, chosen from general user
 * settings. The lines stack top-down in that order 12 apart, and their start shifts down as fewer
 * are shown. The phone battery layer is kept so onPhoneBatteryLevelChanged can rewrite its text
 * later, reusing the "P" prefix decision made in the constructor.
 */
package com.cymenex.pebble_app;

import android.content.Context;

import com.cymenex.UIStructs.ImageLayer;
import com.cymenex.UIStructs.Layer;
import com.cymenex.UIStructs.Rect;
import com.cymenex.UIStructs.TextLayer;
import com.cymenex.background.CymenexService;
import com.cymenex.pebble.ColorScheme;
import com.cymenex.settings.AWSettings;
import com.cymenex.settings.AWUserSettings;
import com.cymenex.settings.AWUserSettingsTypes;

public class TimeHeader implements Watchface.TimeHeaderInterface {

    /**
     * Null unless the phone battery line is shown, which the update method checks.
     */
    TextLayer phoneBatteryLayer;
    Layer rootLayer;

    final int CARD_ICONS_HEIGHT = 32;
    final int TIME_SECTION_HEIGHT = 52;

    /**
     * Records whether the phone battery text got a "P" prefix, so later updates format the same
     * way.
     */
    boolean prefixPhoneBatteryText = false;

    public TimeHeader(Context ctx,
                      ColorScheme colorScheme) {

		// Defaults used when no general settings exist: date and watch battery shown, weekday and
		// phone battery hidden.
		boolean showDate = true, showWatchBattery = true;
		boolean showWeekday = false, showPhoneBattery = false;

		AWUserSettingsTypes.GeneralSettings generalSettings = AWUserSettings.getGeneralSettings();
		if (generalSettings != null) {
			showWatchBattery = generalSettings.showBattery;
			showWeekday = generalSettings.showWeekday;
			showDate = generalSettings.showDate;
			showPhoneBattery = generalSettings.showPhoneBattery;
		}

        // Header height is 32 + 52 = 84.
        rootLayer = new Layer(new Rect(0,0,144,CARD_ICONS_HEIGHT + TIME_SECTION_HEIGHT));
        int timeStartY = 4;
		int startX = 10;
		TextLayer.Font timeFont = TextLayer.Font.BITHAM_30_BLACK;
		// Larger numeric font only for app versions above 10; any exception from the version
		// lookup keeps the 30-size font.
		try {
			if (AWSettings.getCurrentPebbleAppVersion(CymenexService.getInstance()) > 10 )
				timeFont =  TextLayer.Font.BITHAM_34_MEDIUM_NUMBERS;
		} catch (Exception e) {

		}
		TextLayer timeText =
				new TextLayer(new Rect(startX,timeStartY,96,48), timeFont, "#{time_short}");

        colorScheme.apply(timeText);
        rootLayer.addChild(timeText);


		int dateStartY=0, weekdayStartY=0, watchBatteryStartY=0, phoneBatteryStartY=0;

		int numItems = (showDate ? 1 : 0) +
						(showWeekday ? 1 : 0) +
						(showWatchBattery ? 1 : 0) +
						(showPhoneBattery ? 1 : 0);

		String watchBatteryString = "#{battery}";
		String phoneBatteryString = "--%";
		// A level of -1 or lower is treated as unknown and leaves the "--%" text.
		int batteryLevel = CymenexService.getPhoneBatteryLevel();
		if (batteryLevel > -1) {
			phoneBatteryString = CymenexService.getPhoneBatteryLevel() + "%";
		}

		int curY = 0;

		// Start offset by line count: 3 lines start at 4, 2 at 10, 1 at 16; with 4 or 0 lines no
		// case matches and curY stays 0, so four lines sit at 0, 12, 24 and 36.
		switch (numItems) {
			case 3: curY = timeStartY;    break;
			case 2: curY = timeStartY+6;  break;
			case 1: curY = timeStartY+12; break;
		}

		if (showDate) {
			dateStartY = curY;
			curY += 12;
		}
		if (showWeekday) {
			weekdayStartY = curY;
			curY += 12;
		}
		// When both batteries are shown each text gets a letter, "P" on the phone text here and
		// "W" on the watch text in the next branch; both layers are built after these strings are
		// final.
		if (showWatchBattery) {
			watchBatteryStartY = curY;
			curY += 12;
			phoneBatteryString = "P"+phoneBatteryString;
			prefixPhoneBatteryText = true;
		}
		if (showPhoneBattery) {
			phoneBatteryStartY = curY;
			curY += 12;
			watchBatteryString = "W"+watchBatteryString;
		}

		// The indicator sits 7 below the last line; for two lines starting at 10, curY ends at 34
		// and the indicator at 41.
		int noConnectionY = curY + 7;

		// Right column at x 84 with width 50; every subtext line uses it with right alignment.
		int subtextX = 84;
		int subtextWidth = 50;
		if (showDate) {
			String monthDateString = DateUtils.getMonthAbbreviated() + " " + DateUtils.getDayOfMonth();
			TextLayer monthDateLayer =
					new TextLayer(new Rect(subtextX, dateStartY, subtextWidth, 20), TextLayer.Font.GOTHIC_14, monthDateString);
			monthDateLayer.setTextAlignment(TextLayer.TextAlignment.RIGHT);
			colorScheme.apply(monthDateLayer);
			rootLayer.addChild(monthDateLayer);
		}

		if (showWeekday) {
			TextLayer weekdayLayer =
					new TextLayer(new Rect(subtextX, weekdayStartY, subtextWidth,20), TextLayer.Font.GOTHIC_14, DateUtils.getWeekDayAbbreviated());
			weekdayLayer.setTextAlignment(TextLayer.TextAlignment.RIGHT);
			colorScheme.apply(weekdayLayer);
			rootLayer.addChild(weekdayLayer);
		}


		if (showWatchBattery) {
			TextLayer batteryLayer =
					new TextLayer(new Rect(subtextX, watchBatteryStartY, subtextWidth,20),
						TextLayer.Font.GOTHIC_14, watchBatteryString);
			batteryLayer.setTextAlignment(TextLayer.TextAlignment.RIGHT);
			colorScheme.apply(batteryLayer);
			rootLayer.addChild(batteryLayer);
		}

		if (showPhoneBattery) {

			TextLayer batteryLayer =
					new TextLayer(new Rect(subtextX, phoneBatteryStartY, subtextWidth,20),
						TextLayer.Font.GOTHIC_14, phoneBatteryString);
			batteryLayer.setTextAlignment(TextLayer.TextAlignment.RIGHT);


			colorScheme.apply(batteryLayer);
			rootLayer.addChild(batteryLayer);
			phoneBatteryLayer = batteryLayer;
		}

		// The indicator is added only for app version 13 and above, hidden at first and flagged as
		// the no-connection indicator.
		if (AWSettings.getCurrentPebbleAppVersion(ctx) >= 13) {// no connection indicator
			ImageLayer noConnectionLayer = new ImageLayer(new Rect(119,noConnectionY,0,0), "no-connection-indicator.png");
			noConnectionLayer.setVisible(false);
			noConnectionLayer.setNoConnectionIndicator(true);
			rootLayer.addChild(noConnectionLayer);

		}
    }

    public Layer getRootLayer() {
        return rootLayer;
    }


	@Override
	public void onPhoneBatteryLevelChanged(int phoneBatteryLevel) {
		if (phoneBatteryLayer != null) {


			// Rebuilds the text with the same "P" rule the constructor used, e.g. 57 becomes
			// "P57%" when the watch battery is also shown.
			String phoneBatteryString = (prefixPhoneBatteryText ? "P" : "") + phoneBatteryLevel + "%";
			phoneBatteryLayer.setText(phoneBatteryString);
		}
	}
}
