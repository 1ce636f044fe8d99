/*
 * Plain holder for one menu row's title, subtitle and icon URI, any of which may be null.
 */
package com.cymenex.UIStructs;

public class MenuLayerCell {
	String title;
	String subtitle;
	String iconUri;
	
	    
	public MenuLayerCell(String _title, String _subtitle, String _iconUri) {
		title = _title;
		subtitle = _subtitle;
		iconUri = _iconUri;
	}
}
