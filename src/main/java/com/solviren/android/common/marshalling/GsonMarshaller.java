package com.solviren.android.common.marshalling;

import com.google.gson.Gson;
import com.solviren.android.commoncore.marshalling.Marshaller;
import com.newrelic.agent.android.instrumentation.GsonInstrumentation;
import com.newrelic.agent.android.instrumentation.Instrumented;

/**
 * Class that is able to marshall anonymous and POJO's into a JSON formatted object that is returned
 * as a String, using a {@link com.google.gson.Gson} instance.
 */
@Instrumented
public final class GsonMarshaller extends BaseGsonMarshaller implements Marshaller<Object,String> {

    /**
     * One shared instance; the constructor is private, so use getInstance.
     */
    private static final GsonMarshaller INSTANCE = new GsonMarshaller();

    private GsonMarshaller() { }

    @Override
    public final String marshal(Object object) {
        Gson gson = getGson();
        // instanceof is true for any non-null Gson, so that instance always goes through the
        // instrumented call.
        if (gson instanceof Gson) { return GsonInstrumentation.toJson(gson, object); }
        return gson.toJson(object);
    }

    public static GsonMarshaller getInstance() {
        return INSTANCE;
    }
}
