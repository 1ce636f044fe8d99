/*
 * Holds a window's layers, its event action table and its remote event listeners. serialize writes
 * the window header, the input configuration and then each top-level layer in list order.
 * calcStructSize adds the same parts: an 8-byte header, the input config size and each layer's
 * size. The reference helpers walk the layers to gather image and string names into deduplicating
 * sets. Identity rests on a random int id, which equals and hashCode both use.
 */
package com.cymenex.UIStructs;

import android.content.Context;

import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.Random;

public class Window extends SerializableStruct {

	/**
	 * A fresh random id for each instance; hashCode returns it, and equals compares hash codes, so
	 * two windows are equal exactly when their ids match.
	 */
	int windowId = new Random().nextInt();
	
	byte backgroundColor = Color.BLACK.value;
	boolean fullscreen = true;
	
	ArrayList<Layer> layers = new ArrayList<Layer>();
	
	EventActionTable eventActionTable = new EventActionTable();
	ArrayList<RemoteEventListener> remoteEventListeners = new ArrayList<RemoteEventListener>();
	
	byte padding = 0;
	
	InputConfig inputConfig = new InputConfig();
	
	public int getWindowId() {
		return windowId;
	}
	
	public void addLayer(Layer layer) {
		layers.add(layer);
	}
	
	public ArrayList<Layer> getLayers() {
		return layers;
	}

	public boolean isFullscreen() {
		return fullscreen;
	}
	
	public void setBackgroundColor(Color color) {
		backgroundColor = color.value;
	}
	
	public void setEventActionTable(EventActionTable eventActionTable) {
		this.eventActionTable = eventActionTable;
	}
	
	public EventActionTable getEventActionTable() {
		return eventActionTable;
	}
	
	public void addEventAction(EventAction action) {
		eventActionTable.addAction(action);
	}
	
	public void addRemoteEventListener(RemoteEventListener listener) {
		remoteEventListeners.add(listener);
		// The listener goes both into the listener list, which is used for id lookups, and into
		// the event action table. Replacing the table later with setEventActionTable leaves the
		// list unchanged.
		addEventAction(listener);
	}
	
	/**
	 * Returns the first listener with a matching id, or null if there is none.
	 */
	public RemoteEventListener getRemoteEventListenerWithId(int listenerId) {
		RemoteEventListener listener = null;
		for (int i = 0; i < remoteEventListeners.size(); i++) {
			if (remoteEventListeners.get(i).listenerId == listenerId) {
				listener = remoteEventListeners.get(i);
				break;
			}
		}
		return listener;
	}
	
	public void setFullscreen(boolean fullscreen) {
		this.fullscreen = fullscreen;
	}
	
	@Override
	public void serialize(Context c, ByteBuffer buffer) {
		super.serialize(c, buffer);
		buffer.putInt(windowId);
		buffer.put(backgroundColor);
		buffer.put(fullscreen ? (byte)1 : (byte)0);
		// The count is written as one byte, so only the low 8 bits of layers.size() are kept.
		buffer.put((byte)layers.size());
		buffer.put(padding);
		// Written between the header and the layers; calcStructSize counts it in the same place.
		inputConfig.serialize(buffer);
		for (int i = 0; i < layers.size(); i++) {
			layers.get(i).serialize(c, buffer);
		}
	}
	
	/**
	 * Passes the deserialization callback to each top-level layer in order.
	 */
	public void onDeserialized(Context context) {
		for (int i = 0; i < layers.size(); i++) {
			layers.get(i).onDeserialized(context);
		}
	}
	
	@Override
	public short calcStructSize() {
		short structSize = super.calcStructSize();
		structSize += 8; // int windowId, byte backgroundColor, byte fullscreen, byte layers.size(), byte padding
		structSize += inputConfig.calcStructSize();
		for (int i = 0; i < layers.size(); i++) {
			structSize += layers.get(i).calcStructSize();
		}
		return structSize;
	}

	@Override
	protected short getStructId() {
		return StructType.WINDOW.id();
	}
	
	/**
	 * Each layer adds its own names to the shared set, so a name used by several layers appears
	 * only once.
	 */
	protected HashSet<String> getReferencedImages() {
		HashSet<String> referencedImages = new HashSet<String>();
		for (int i = 0; i < layers.size(); i++) {
			layers.get(i).getReferencedImages(referencedImages);
		}
		return referencedImages;
	}
	
	protected HashSet<String> getReferencedStrings() {
		HashSet<String> referencedStrings = new HashSet<String>();
		for (int i = 0; i < layers.size(); i++) {
			layers.get(i).getReferencedStrings(referencedStrings);
		}
		return referencedStrings;
	}
	
	@Override
	public boolean equals(Object o) {
		return (o.hashCode() == this.hashCode());
	}
	
	@Override
	public int hashCode() {
		return windowId;
	}

	/**
	 * Checks each top-level layer's own id, then asks that layer to search its children, and stops
	 * at the first hit.
	 */
	public boolean containsLayerId(int layerId) {
		boolean found = false;
		for (int i = 0; i < layers.size(); i++) {
			if (layers.get(i).getLayerId() == layerId || layers.get(i).childrenContainsLayerId(layerId)) {
				found = true;
				break;
			}
		}
		return found;
	}
}
