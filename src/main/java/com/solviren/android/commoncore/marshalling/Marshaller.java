/*
 * Generic one-way conversion; JsonObjectMarshaller fixes its output type to JSONObject.
 */
package com.solviren.android.commoncore.marshalling;

/**
 * Converts a value of type I into its representation of type O.
 */
public interface Marshaller<I, O> {

    O marshal(I payload);
}
