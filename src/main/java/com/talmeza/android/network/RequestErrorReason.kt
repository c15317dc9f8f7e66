/*
 * Lists the failure categories that RequestErrorInfo carries as its reason.
 */
package com.talmeza.android.network

enum class RequestErrorReason {
    RESPONSE_MISSING_BODY_ERROR, RESPONSE_MALFORMED_BODY_ERROR,
    AUTH_ERROR, HTTP_ERROR, NETWORK_ERROR,
    OTHER_ERROR
}
