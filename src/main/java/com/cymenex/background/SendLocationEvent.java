package com.cymenex.background;

/**
 * Sends the current location to the server. Needs auth and location; the location manager itself
 * skips the send while its client is not connected. A newer request replaces one still waiting.
 */
public class SendLocationEvent extends CymenexEvent {

	@Override
	public boolean needsAuth() {
		return true;
	}

	@Override
	public boolean needsWatch() {
		return false;
	}

	@Override
	public boolean needsLocation() {
		return true;
	}

	@Override
	public boolean allowQueuedDuplicates() {
		return false;
	}

	@Override
	public void execute(CymenexService cymenexService) {
		cymenexService.getLocationManager().sendCurrentLocation();
	}
}
