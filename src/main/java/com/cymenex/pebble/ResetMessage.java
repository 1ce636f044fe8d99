/*
 * Outgoing message with the reset key and no body, built through the no-argument OutMessage
 * constructor.
 */
package com.cymenex.pebble;

public class ResetMessage extends OutMessage {

	@Override
	protected byte getKey() {
		return PebbleMessage.MessageKey.KEY_RESET.value();
	}

}
