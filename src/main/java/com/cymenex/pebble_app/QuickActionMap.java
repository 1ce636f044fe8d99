/*
 * Maps the three watch buttons (up, select, down) to action name strings. The no-argument
 * constructor fills in fixed defaults, and setFromSettings overwrites all three from the stored
 * email settings. The JSON constructor sets only the buttons whose keys appear in the object.
 */
package com.cymenex.pebble_app;

import com.cymenex.UIStructs.InputEvent;
import com.cymenex.settings.AWUserSettings;
import com.cymenex.settings.AWUserSettingsTypes;
import com.cymenex.util.AWException;

import java.util.HashMap;

import org.json.JSONObject;

public class QuickActionMap {

	/**
	 * Lookup from a button to its action name; a button with no entry has no action.
	 */
	HashMap<InputEvent.ButtonId, String> buttonsToActions = new HashMap<InputEvent.ButtonId, String>();
	
	public QuickActionMap() {
		buttonsToActions.put(InputEvent.ButtonId.UP, "archive");
		buttonsToActions.put(InputEvent.ButtonId.SELECT, "markRead");
		buttonsToActions.put(InputEvent.ButtonId.DOWN, "star");
	}
	
	/**
	 * Replaces all three entries, so any value set earlier, whether a default or from JSON, is
	 * lost.
	 */
	public void setFromSettings() {
	    AWUserSettingsTypes.EmailSettings emailSettings = AWUserSettings.getEmailSettings();
	    buttonsToActions.put(InputEvent.ButtonId.UP, AWUserSettingsTypes.EmailAction.toString(emailSettings.upButtonAction));
        buttonsToActions.put(InputEvent.ButtonId.SELECT, AWUserSettingsTypes.EmailAction.toString(emailSettings.selectButtonAction));
        buttonsToActions.put(InputEvent.ButtonId.DOWN, AWUserSettingsTypes.EmailAction.toString(emailSettings.downButtonAction));
	}
	
	/**
	 * This constructor does not chain to the no-argument one, so a button whose key is absent, for
	 * example "up" in {"down":"star"}, has no entry at all rather than the default.
	 */
	public QuickActionMap(JSONObject jsonObject) {
		try {
			String downAction = jsonObject.optString("down", null);
			if (downAction != null) {
				buttonsToActions.put(InputEvent.ButtonId.DOWN, downAction);
			}
			
			String upAction = jsonObject.optString("up", null);
			if (upAction != null) {
				buttonsToActions.put(InputEvent.ButtonId.UP, upAction);
			}
			
			String selectAction = jsonObject.optString("select", null);
			if (selectAction != null) {
				buttonsToActions.put(InputEvent.ButtonId.SELECT, selectAction);
			}
			
		} catch (Exception e) {
			// Any failure is logged and leaves the map holding only the entries put before it.
			AWException.log(e);
		}
	}
}
