/*
 * Gson adapter that writes a Date as its epoch-millisecond number and reads such a number back. A
 * null value maps to null in both directions.
 */
package de.lanvevik.wbpro.model;

import com.google.gson.JsonDeserializationContext;
import com.google.gson.JsonDeserializer;
import com.google.gson.JsonElement;
import com.google.gson.JsonParseException;
import com.google.gson.JsonPrimitive;
import com.google.gson.JsonSerializationContext;
import com.google.gson.JsonSerializer;

import java.lang.reflect.Type;
import java.util.Date;

public class DateDeserializer implements JsonDeserializer<Date>, JsonSerializer<Date> {

	@Override
	public Date deserialize(JsonElement je, Type type, JsonDeserializationContext jdc) throws JsonParseException {
		// Works only with numeric JSON values, because getAsLong fails for strings and objects.
		return je == null ? null : new Date(je.getAsLong());
	}

	@Override
	public JsonElement serialize(Date src, Type typeOfSrc, JsonSerializationContext context) {
		return (src == null ? null : new JsonPrimitive(src.getTime()));
	}

}
