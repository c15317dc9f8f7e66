/*
 * Gson adapter that stores a Joda Duration as a plain number of milliseconds and maps JSON null to
 * and from Java null.
 */
package com.solviren.android.common.marshalling;

import com.google.gson.JsonDeserializationContext;
import com.google.gson.JsonDeserializer;
import com.google.gson.JsonElement;
import com.google.gson.JsonNull;
import com.google.gson.JsonParseException;
import com.google.gson.JsonPrimitive;
import com.google.gson.JsonSerializationContext;
import com.google.gson.JsonSerializer;

import java.lang.reflect.Type;

import org.joda.time.Duration;

public class DurationSerializer implements JsonSerializer<Duration>, JsonDeserializer<Duration> {

    @Override
    public Duration deserialize(JsonElement json, Type typeOfT, JsonDeserializationContext context) throws JsonParseException {
        // The number is read as milliseconds, so 90000 becomes a 90-second duration; getAsLong
        // fails on non-numeric text.
        return json instanceof JsonNull ? null : new Duration(json.getAsLong());
    }

    @Override
    public JsonElement serialize(Duration src, Type typeOfSrc, JsonSerializationContext context) {
        // This is the exact inverse of deserialize, so values round-trip unchanged.
        return src == null ? JsonNull.INSTANCE : new JsonPrimitive(src.getMillis());
    }
}
