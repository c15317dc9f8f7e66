/*
 * Static helper that supplies the Accept header for protocol buffer requests; the private
 * constructor keeps it from being instantiated.
 */
package com.solviren.android.common.network.volley.protobuf;

import java.util.HashMap;
import java.util.Map;

public final class ProtobufUtil {

    private static final String PROTOBUF_CONTENT_TYPE = "application/protobuf";

    private ProtobufUtil() {
    }

    /**
     * The headers every protobuf request sends: it accepts a protocol buffer response. A new map
     * is returned on each call.
     */
    public static Map<String, String> getHeaders() {
        // A fresh mutable map, so a caller can add its own headers without changing what other
        // requests get.
        Map<String, String> headers = new HashMap<>();
        headers.put("Accept", PROTOBUF_CONTENT_TYPE);
        return headers;
    }
}
