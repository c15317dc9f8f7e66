/*
 * Stores an Android Uri as its string form and rebuilds it with Uri.parse, mapping JSON null to
 * and from Java null.
 */
package com.solviren.android.common.marshalling;

import android.net.Uri;

import com.google.gson.JsonDeserializationContext;
import com.google.gson.JsonDeserializer;
import com.google.gson.JsonElement;
import com.google.gson.JsonNull;
import com.google.gson.JsonParseException;
import com.google.gson.JsonPrimitive;
import com.google.gson.JsonSerializationContext;
import com.google.gson.JsonSerializer;

import java.lang.reflect.Type;

/**
 * Gson "type adapter" for serializing Android's {@link Uri}.
 */
public class UriSerializer implements JsonSerializer<Uri>, JsonDeserializer<Uri> {

    @Override
    public Uri deserialize(JsonElement json, Type interfaceType, JsonDeserializationContext context) throws JsonParseException {
        // The text goes to Uri.parse exactly as stored, so whatever toString produced on the way
        // out is rebuilt into an equivalent Uri.
        return json instanceof JsonNull ? null : Uri.parse(json.getAsString());
    }

    @Override
    public JsonElement serialize(Uri input, Type interfaceType, JsonSerializationContext context) {
        // toString gives the full encoded form, so escaped characters stay escaped in the JSON.
        return input == null ? JsonNull.INSTANCE : new JsonPrimitive(input.toString());
    }

}
