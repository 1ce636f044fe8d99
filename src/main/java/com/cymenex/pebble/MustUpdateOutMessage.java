/*
 * Sends only the four-byte header with the must-update key and no payload.
 */
package com.cymenex.pebble;

public class MustUpdateOutMessage extends OutMessage {

	@Override
	protected byte getKey() {
		return PebbleMessage.MessageKey.KEY_MUST_UPDATE.value();
	}
}
