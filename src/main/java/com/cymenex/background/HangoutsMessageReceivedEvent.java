/*
 * An event that hands received Hangouts messages to the watch's Hangouts use case. It requires
 * auth but no watch or location, and allows duplicates to queue. If the watch is not connected
 * when it runs, the messages are dropped.
 */
package com.cymenex.background;

import com.cymenex.models.ReceivedMessage;
import com.cymenex.pebble_app.PebbleManager;

import java.util.ArrayList;

public class HangoutsMessageReceivedEvent extends CymenexEvent {
	ArrayList<ReceivedMessage> messages;
	
	public HangoutsMessageReceivedEvent(ArrayList<ReceivedMessage> messages) {
		this.messages = messages;
	}
	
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
		return false;
	}

	@Override
	public boolean allowQueuedDuplicates() {
		return true;
	}

	@Override
	public void execute(CymenexService cymenexService) {
		PebbleManager mgr = cymenexService.getPebbleManager();
		if (mgr.isWatchConnected()) {
			mgr.getHangoutsUseCase().messagesReceived(messages);
		}
	}
}
