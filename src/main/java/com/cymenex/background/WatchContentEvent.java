package com.cymenex.background;

import com.cymenex.models.ServerSyncData;
import com.cymenex.pebble_app.PebbleManager;

/**
 * Watch content from the server (a /sync reply or a push). Needs auth but not a watch: with no
 * watch connected the manager keeps the data for later. Each content replaces the whole earlier
 * one, so a newer event replaces one still waiting.
 */
public class WatchContentEvent extends CymenexEvent {
	String content;
	PebbleManager.Source source;

	public WatchContentEvent(String content, PebbleManager.Source source) {
		this.content = content;
		this.source = source;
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
		return false;
	}

	@Override
	public void execute(CymenexService cymenexService) {
		// Content that does not parse is dropped; ServerSyncData has logged it.
		ServerSyncData data = new ServerSyncData(cymenexService, content);
		if (data.isValid()) {
			cymenexService.getPebbleManager().handleServerSyncData(cymenexService, data, source);
		}
	}
}
