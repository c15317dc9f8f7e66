/*
 * Narrows Unmarshaller so the input is always an org.json JSONObject.
 */
package com.solviren.android.commoncore.marshalling;

import org.json.JSONObject;

public interface JsonObjectUnmarshaller<T> extends Unmarshaller<JSONObject, T> {
}
