/*
 * Turns a JSON string into an instance of the fixed class given at construction, using the Gson
 * supplied by the base class and going through the instrumentation helper's fromJson.
 */
package com.solviren.android.common.marshalling;

import com.google.gson.Gson;
import com.solviren.android.commoncore.marshalling.Unmarshaller;
import com.newrelic.agent.android.instrumentation.GsonInstrumentation;
import com.newrelic.agent.android.instrumentation.Instrumented;

/**
 * Class that is able to marshall JSON formatted strings into POJO's, using a
 * {@link com.google.gson.Gson} instance.
 */
@Instrumented
public class GsonUnmarshaller<T> extends BaseGsonMarshaller implements Unmarshaller<String,T> {

    /**
     * This is a raw Class, so generic targets such as lists of a type lose their element type;
     * TypedGsonUnmarshaller takes a full Type for those cases.
     */
    private final Class<T> mClassOfT;

    public GsonUnmarshaller(Class<T> classOfT) {
        mClassOfT = classOfT;
    }

    public static <T> GsonUnmarshaller<T> create(Class<T> classOfT) {
        return new GsonUnmarshaller<T>(classOfT);
    }

    @Override
    public final T unmarshal(String json) {
        Gson gson = getGson();
        // The helper receives the same Gson, text and class that a direct fromJson call would get.
        if (gson instanceof Gson) { return GsonInstrumentation.fromJson(gson, json, mClassOfT); }
        return gson.fromJson(json, mClassOfT);
    }

}
