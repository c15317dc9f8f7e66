/*
 * Narrows Marshaller so the output is always an org.json JSONObject.
 */
package com.solviren.android.commoncore.marshalling;

import org.json.JSONObject;

public interface JsonObjectMarshaller<T> extends Marshaller<T, JSONObject> {
}
