/*
 * Gson adapter for polymorphic objects. It reads the type tag and hands the whole object to a
 * fresh default Gson for the named class.
 */
package com.cymenex.UIStructs;

import android.util.Log;

import com.google.gson.Gson;
import com.google.gson.JsonDeserializationContext;
import com.google.gson.JsonDeserializer;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParseException;

import java.lang.reflect.Type;

/**
 * Picks the concrete class from the object's "isA" field, resolved as a simple class name inside
 * com.cymenex.UIStructs.
 */
public class IsAJsonDeserializer implements JsonDeserializer<Object> {

	@Override
	public Object deserialize(JsonElement json, Type typeOfT,
			JsonDeserializationContext context) throws JsonParseException {
		
		JsonObject jo = json.getAsJsonObject();
		JsonElement isA = jo.get("isA");
		if(isA == null) {
			throw new RuntimeException("JSON object missing isA: " + jo.toString());
		}
		String type = isA.getAsString();
		try {
			String scopedType = "com.cymenex.UIStructs." + type;
			// Example: "isA":"Layer" loads com.cymenex.UIStructs.Layer; the package prefix is
			// always added, so only classes in that package can be named.
			Class<?> c = Class.forName(scopedType);
			// This new Gson has no custom adapters, so nested fields of the chosen class use plain
			// Gson mapping.
			Gson gson = new Gson();
			return gson.fromJson(jo, c);
		} catch (ClassNotFoundException e) {
			Log.e("CymenexJS", e.getMessage());
			throw new RuntimeException("Unknown class: " + type);
		} catch (Exception e) {
			Log.e("CymenexJS", "Unknown JSON exception: " + e.getMessage());
			throw new RuntimeException(e.getMessage());
		}
	}

}
