/*
 * Time units as bit flags: each constant is one distinct bit (1 to 32), stored as a byte.
 */
package com.cymenex.UIStructs;

public enum TimeUnit {
	SECOND(1 <<  (byte)0),
	MINUTE(1 <<  (byte)1),
	HOUR(1 << (byte)2),
	DAY(1 << (byte)3),
	MONTH(1 << (byte)4),
	YEAR(1 << (byte)5);
	
	public byte value;

	private TimeUnit(int _val) {
		value = (byte)_val;
	}
	
}
