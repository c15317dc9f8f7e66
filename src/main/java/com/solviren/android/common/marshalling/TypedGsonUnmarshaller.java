/*
 * Turns a JSON string into a value described by a full reflective Type, so parameterised targets
 * keep their type arguments. It uses the Gson supplied by the base class through the
 * instrumentation helper.
 */
package com.solviren.android.common.marshalling;

import com.google.gson.Gson;
import com.solviren.android.commoncore.marshalling.Unmarshaller;
import com.newrelic.agent.android.instrumentation.GsonInstrumentation;
import com.newrelic.agent.android.instrumentation.Instrumented;

import java.lang.reflect.Type;

/**
 * Class that is able to marshall JSON formatted strings into POJO's with
 * generics, using a {@link com.google.gson.Gson} instance.
 */
@Instrumented
public class TypedGsonUnmarshaller<T> extends BaseGsonMarshaller implements Unmarshaller<String,T> {

    /**
     * This is typically obtained from a Gson TypeToken, for example one made for a list of some
     * model class.
     */
    private final Type mType;

    public TypedGsonUnmarshaller(Type type) {
        mType = type;
    }

    public static <T> TypedGsonUnmarshaller<T> create(Type type) {
        return new TypedGsonUnmarshaller<T>(type);
    }

    @Override
    public final T unmarshal(String json) {
        Gson gson = getGson();
        // The helper returns Object here, so the cast to T is unchecked; a mismatch between mType
        // and T only surfaces where the result is used.
        if (gson instanceof Gson) { return (T) GsonInstrumentation.fromJson(gson, json, mType); }
        return gson.fromJson(json, mType);
    }

}
