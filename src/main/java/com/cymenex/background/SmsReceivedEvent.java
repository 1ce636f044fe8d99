package com.cymenex.background;

import com.cymenex.models.ReceivedMessage;
import com.cymenex.pebble_app.PebbleManager;

import java.util.ArrayList;

/**
 * Requires auth but not a watch or location. Queued duplicates are kept so every batch is
 * delivered.
 */
public class SmsReceivedEvent extends CymenexEvent {
	ArrayList<ReceivedMessage> messages;

	public SmsReceivedEvent(ArrayList<ReceivedMessage> messages) {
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
		// As for Hangouts, messages that arrive with no watch connected are dropped.
		if (mgr.isWatchConnected()) {
			mgr.getSmsUseCase().messagesReceived(messages);
		}
	}
}
