/*
 * Outgoing message carrying the reboot key, with no body of its own.
 */
package com.cymenex.pebble;

public class RebootAppOutMessage extends OutMessage {

	@Override
	protected byte getKey() {
		return PebbleMessage.MessageKey.KEY_REBOOT.value();
	}
	
	public RebootAppOutMessage(OutMessageListener _listener) {
		super(_listener);
	}

}
