/*
 * Serializes a list of event actions behind a header holding the action count and the total size
 * in bytes.
 */
package com.cymenex.UIStructs;

import android.content.Context;

import java.nio.ByteBuffer;
import java.util.ArrayList;

public class EventActionTable {
	
	ArrayList<EventAction> actions;
	
	public EventActionTable(){
		this.actions = new ArrayList<EventAction>();
	}
	
	public EventActionTable(ArrayList<EventAction> actions){
		// The given list is used directly, so later changes to it show up in the table.
		this.actions = actions;
	}
	
	public void addAction(EventAction action){
		actions.add(action);
	}
	
	public void serialize(Context c, ByteBuffer buffer){
		buffer.putShort((short) actions.size());
		// The total includes the 4 header bytes; for example, two 40-byte actions give 84.
		buffer.putShort(calcStructSize());
		for( EventAction action : actions ){
			action.serialize(c, buffer);
		}
	}
	
	protected short calcStructSize(){
		short size = 4;
		for( EventAction action : actions ){
			size += action.calcStructSize();
		}
		return size;
	}
}
