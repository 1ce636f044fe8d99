package com.cymenex.background;

/**
 * One step of an event chain run by CymenexEventQueue. The queue holds the event while it needs
 * the server connection (needsAuth) or the watch (needsWatch) and that is not there, then runs
 * execute and puts getNextEvent() in its slot, dropping the slot when that is null.
 */
public abstract class CymenexEvent {

	public abstract boolean needsAuth();

	public abstract boolean needsWatch();

	public abstract boolean needsLocation();

	/**
	 * False means a newly queued event of the same class replaces one still waiting.
	 */
	public abstract boolean allowQueuedDuplicates();

	public abstract void execute(CymenexService cymenexService);

	/**
	 * The event that follows this one in its chain. A single event ends its chain.
	 */
	public CymenexEvent getNextEvent() {
		return null;
	}
}
