/*
 * Rebuilds mixed-type lists from JSON arrays. Each element is parsed with a Gson that knows both
 * isA adapters, so ArrayList and Event fields nested inside elements are resolved the same way.
 */
package com.cymenex.UIStructs;

import android.util.Log;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonArray;
import com.google.gson.JsonDeserializationContext;
import com.google.gson.JsonDeserializer;
import com.google.gson.JsonElement;
import com.google.gson.JsonParseException;

import java.lang.reflect.Type;
import java.util.ArrayList;

/**
 * Builds a list whose elements may each be a different class. Each element names its class in its
 * own "isA" field, inside com.cymenex.UIStructs.
 */
public class IsAListDeserializer implements JsonDeserializer<ArrayList> {
	@Override
	public ArrayList deserialize(JsonElement json, Type typeOfT, JsonDeserializationContext context) throws JsonParseException {
		GsonBuilder gsonBuilder = new GsonBuilder();
		// Registering this class again makes lists inside elements use isA dispatch too; Event
		// fields go through IsAJsonDeserializer.
		gsonBuilder.registerTypeAdapter(ArrayList.class, new IsAListDeserializer());
		gsonBuilder.registerTypeAdapter(Event.class, new IsAJsonDeserializer());
		Gson gson = gsonBuilder.create();
		
		ArrayList list = new ArrayList();
		JsonArray ja = json.getAsJsonArray();
		// An empty array yields an empty list; an element that is not an object makes
		// getAsJsonObject throw before the isA check.
		for (JsonElement je : ja) {
			JsonElement isA = je.getAsJsonObject().get("isA");
			if(isA == null) {
				throw new RuntimeException("Json array object missing isA: " + je.toString());
			}
			String type = isA.getAsString();
			try {
				String scopedType = "com.cymenex.UIStructs." + type;
				Class<?> c = Class.forName(scopedType);				
				list.add(gson.fromJson(je, c));
			} catch (ClassNotFoundException e) {
				Log.e("CymenexJS", e.getMessage());
				// One bad element aborts the whole list.
				throw new RuntimeException("Unknown class: " + type);
			} catch (Exception e) {
				Log.e("CymenexJS", "Unknown JSON exception: " + e.getMessage());
				throw new RuntimeException(e.getMessage());
			}
		}
		return list;		
	}
}
