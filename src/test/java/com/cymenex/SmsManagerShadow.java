package com.cymenex;

import android.telephony.SmsManager;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowSmsManager;

/**
 * Robolectric's SmsManager, which records what is sent, with the phone's default SMS subscription:
 * a device's SmsManager asks its SMS service for it (for divideMessage, say), and Robolectric has
 * no such service. Registered in robolectric.properties.
 */
@Implements(SmsManager.class)
public class SmsManagerShadow extends ShadowSmsManager {
	@Implementation
	protected int getSubscriptionId() {
		return SmsManager.getDefaultSmsSubscriptionId();
	}
}
