/*
 * Holds two user status flags read from the JSON keys 'driving' and 'meeting', both false when
 * absent or when reading fails.
 */
package com.cymenex.models;

import com.cymenex.util.AWException;

import org.json.JSONObject;

public class UserState {
    public boolean driving = false;
    public boolean inMeeting = false;

    public UserState() {
    }

    public UserState(JSONObject json) {
        try {
            this.driving = json.optBoolean("driving", false);
            this.inMeeting = json.optBoolean("meeting", false);
        }
        catch(Exception e) {
            AWException.log(e);
        }
    }
}
