/*
 * Builds a full-screen watchface header. It has large time text at the top, an inverted lower
 * block with the abbreviated date, and right-aligned watch and phone battery readouts at the top
 * right. Settings decide which batteries appear, and a no-connection icon is added for newer watch
 * app versions. The phone battery layer is kept so onPhoneBatteryLevelChanged can rewrite its text
 * later, using the same prefix rule chosen at construction.
 */
package com.cymenex.pebble_app;

import android.content.Context;

import com.cymenex.UIStructs.Color;
import com.cymenex.UIStructs.ImageLayer;
import com.cymenex.UIStructs.Layer;
import com.cymenex.UIStructs.Rect;
import com.cymenex.UIStructs.TextLayer;
import com.cymenex.background.CymenexService;
import com.cymenex.pebble.ColorScheme;
import com.cymenex.settings.AWSettings;
import com.cymenex.settings.AWUserSettings;
import com.cymenex.settings.AWUserSettingsTypes;

public class FullScreenTimeHeader implements Watchface.TimeHeaderInterface{

	Layer rootLayer;
	TextLayer phoneBatteryLayer;
	/**
	 * Fixed at construction, so later updates keep the P prefix only when both batteries were
	 * shown.
	 */
	boolean usePrefix;

	public Layer getRootLayer() {
		return rootLayer;
	}

	public FullScreenTimeHeader(Context ctx, ColorScheme colorScheme) {
		final Rect screenRect = Rect.getScreenRect();

		rootLayer = new Layer(screenRect);

		//time text
		Rect timeRect = new Rect(10, 30, 144, 50);
		TextLayer timeLayer = new TextLayer(timeRect,
				   TextLayer.Font.BITHAM_42_BOLD, "#{time_short}");

		colorScheme.apply(timeLayer);
		rootLayer.addChild(timeLayer);

		//draw the white bottom bar
		Rect invertedLayerRect = new Rect(0, 84, 144, 84);
		// Covers the area from y 84 down for 84 pixels, the inverted block behind the date.
		Layer invertedLayer = new Layer(invertedLayerRect);
		invertedLayer.setInverted(true);
		rootLayer.addChild(invertedLayer);


		//draw the date text
		String dateText = DateUtils.getWeekDayAbbreviated() + ",\n" + DateUtils.getMonthAbbreviated() + " " +
				   DateUtils.getDayOfMonth();

		// The date text is computed once here, so this header does not change it after
		// construction.
		Rect boxRect = new Rect(12, 85, 80, 70);
		TextLayer boxLayer = new TextLayer(boxRect,
				   TextLayer.Font.GOTHIC_24_BOLD, dateText);
		// Black text stands out on the inverted block, unlike the scheme colors used elsewhere.
		boxLayer.setTextColor(Color.BLACK);
		rootLayer.addChild(boxLayer);


		// When general settings are unavailable, only the watch battery is shown.
		boolean showBattery = true;
		boolean showPhoneBattery = false;

		AWUserSettingsTypes.GeneralSettings gs = AWUserSettings.getGeneralSettings();
		if(gs != null){
			showBattery = gs.showBattery;
			showPhoneBattery = gs.showPhoneBattery;
		}

		//if both batteries are shown, we need to prefix them with W for the watch and P for the phone
		usePrefix = showPhoneBattery && showBattery;

		// The next free row for the top-right stack. Each shown battery adds 15 pixels.
		int batYPos = 0;
		int batDescWidth = 50;
		int batDescHeight = 40;

		//draw the watch battery %
		if (showBattery) {
			String batteryText;
			Rect batteryFrame = new Rect(94, batYPos, batDescWidth, batDescHeight);
			if (usePrefix) {
				batteryText = "W#{battery}";
			} else {
				batteryText = "#{battery}";
			}

			TextLayer batteryLayer = new TextLayer(batteryFrame,
					   TextLayer.Font.GOTHIC_14, batteryText);
			batteryLayer.setTextAlignment(TextLayer.TextAlignment.RIGHT);
			colorScheme.apply(batteryLayer);
			rootLayer.addChild(batteryLayer);

			batYPos += 15;
		}

		//draw the phone's battery level
		if (showPhoneBattery) {
			// The phone level is read once here. Later changes arrive through
			// onPhoneBatteryLevelChanged.
			String phoneBatteryText = CymenexService.getPhoneBatteryLevel() + "%";
			if (usePrefix) {
				phoneBatteryText = "P" + phoneBatteryText;
			}

			Rect batteryFrame = new Rect(94, batYPos, batDescWidth, batDescHeight);
			TextLayer textLayer = new TextLayer(batteryFrame,
					   TextLayer.Font.GOTHIC_14, phoneBatteryText);
			textLayer.setTextAlignment(TextLayer.TextAlignment.RIGHT);
			colorScheme.apply(textLayer);

			rootLayer.addChild(textLayer);
			batYPos += 15;
			phoneBatteryLayer = textLayer;
		}

		if(AWSettings.getCurrentPebbleAppVersion(ctx) >= 13) {
			//draw no-connection indicator
			int yOffset = 5;
			// The icon goes 5 pixels below the battery stack: y 5 with no batteries, 20 with one,
			// 35 with both.
			Rect connectionIconRect = new Rect(127, batYPos + yOffset, 0, 0);
			ImageLayer connectionIcon = new ImageLayer(connectionIconRect, "no-connection-indicator.png");
			connectionIcon.setVisible(false);
			connectionIcon.setNoConnectionIndicator(true);
			rootLayer.addChild(connectionIcon);
		}

	}

	@Override
	public void onPhoneBatteryLevelChanged(int percent) {
		// The layer exists only when the phone battery was shown, so otherwise updates are
		// ignored. For example, 80 with both batteries shown gives "P80%".
		if (phoneBatteryLayer != null) {
			String phoneBatteryText = (usePrefix ? "P" : "") + percent + "%";
			phoneBatteryLayer.setText(phoneBatteryText);
		}
	}
}
