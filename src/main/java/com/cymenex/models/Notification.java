/*
 * Base for watch notifications: it tracks whether one has already been pushed. It uses the urgent
 * vibration whenever isUrgent is true and the subclass's normal pattern otherwise.
 */
package com.cymenex.models;

import com.cymenex.pebble.Vibration;

public abstract class Notification {
    private boolean hasPushedBefore = false;
    /**
     * Returns the runtime class's simple name, such as SMSNotification.
     */
    public String getType(){
        return this.getClass().getSimpleName();
    }
    public boolean hasPushedBefore() {
        return hasPushedBefore;
    }
    public void setHasPushedBefore(boolean hasPushedBefore) {
        this.hasPushedBefore = hasPushedBefore;
    }

    public boolean isUrgent() {
        return false;
    }
    public Vibration.VibrationType getVibrationType() {
        return (isUrgent())? Vibration.VibrationType.URGENT : getNormalVibrationType();
    }
    protected abstract Vibration.VibrationType getNormalVibrationType();

}
