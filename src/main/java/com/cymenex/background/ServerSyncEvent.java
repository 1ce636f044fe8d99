package com.cymenex.background;

import com.cymenex.server.ServerSyncUtils;

/**
 * Requests the user's watch content from the server. Needs auth but not a watch: the reply is
 * kept for when the watch connects. A newer sync replaces one still waiting.
 */
public class ServerSyncEvent extends CymenexEvent {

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
		ServerSyncUtils.syncUseCases(cymenexService);
	}
}
