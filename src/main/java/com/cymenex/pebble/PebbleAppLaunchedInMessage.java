/*
 * The app version is required. A trailing minimum Android version code is optional and stays 0 if
 * reading it throws, for example when fewer than four bytes remain.
 */
package com.cymenex.pebble;

import java.nio.ByteBuffer;

public class PebbleAppLaunchedInMessage extends InMessage{
	
	int pebbleAppVersion = 0;
	int minAndroidAppVersionCode = 0;
	
	PebbleAppLaunchedInMessage() {
		super();
	}
	
	@Override
	public void onDeserialize(ByteBuffer msgBuffer) {
		pebbleAppVersion = msgBuffer.getInt();
		try {
			minAndroidAppVersionCode = msgBuffer.getInt();
		} catch (Exception e) {
			// The value may be missing. In that case it stays zero.
		}
	}
	
	@Override
	protected byte getKey() {
		return MessageKey.KEY_PEBBLE_APP_LAUNCHED.value();
	}
	
	public int getPebbleAppVersion() {
		return pebbleAppVersion;
	}
	
	public int getMinAndroidAppVersionCode() {
		return minAndroidAppVersionCode;
	}

}
