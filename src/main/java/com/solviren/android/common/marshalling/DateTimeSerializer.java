/*
 * Gson adapter that writes Joda DateTime values as ISO-8601 strings with milliseconds and reads
 * them back, mapping JSON null to and from Java null.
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

import org.joda.time.DateTime;
import org.joda.time.format.ISODateTimeFormat;

public class DateTimeSerializer implements JsonSerializer<DateTime>, JsonDeserializer<DateTime> {

    /**
     * withOffsetParsed keeps the offset written in the string, so "+02:00" yields a DateTime in a
     * fixed +02:00 zone and is not converted to the default zone.
     */
    @Override
    public DateTime deserialize(JsonElement json, Type typeOfT, JsonDeserializationContext context) throws JsonParseException {
        return json instanceof JsonNull ? null :
                ISODateTimeFormat.dateTime().withOffsetParsed().parseDateTime(json.getAsString());
    }

    /**
     * The printed offset is taken from the value's own zone.
     */
    @Override
    public JsonElement serialize(DateTime src, Type typeOfSrc, JsonSerializationContext context) {
        return src == null ? JsonNull.INSTANCE : new JsonPrimitive(ISODateTimeFormat.dateTime().print(src));
    }

}
