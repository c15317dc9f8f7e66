/*
 * Subclasses share one Gson built once when the class loads, so DateTime, Duration and Uri values
 * are converted the same way by every marshaller.
 */
package com.solviren.android.common.marshalling;

import android.net.Uri;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;

import org.joda.time.DateTime;
import org.joda.time.Duration;

/**
 * Holds the shared {@link Gson} instance, with the type adapters of this package registered.
 */
public abstract class BaseGsonMarshaller {

    /**
     * Uri goes in as a hierarchy adapter, so its platform subclasses match too; DateTime and
     * Duration match only their exact class.
     */
    private static final Gson GSON = new GsonBuilder()
            .registerTypeAdapter(DateTime.class, new DateTimeSerializer())
            .registerTypeAdapter(Duration.class, new DurationSerializer())
            .registerTypeHierarchyAdapter(Uri.class, new UriSerializer())
            .create();

    protected Gson getGson() {
        return GSON;
    }
}
