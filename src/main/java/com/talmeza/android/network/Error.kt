/*
 * Represents a failed request as a Resource that carries a RequestErrorInfo, with companion
 * factories that fix the reason for each kind of failure. Error holds no value of T, so the same
 * failure can be returned as whatever Resource type the caller expects.
 */
package com.talmeza.android.network

class Error<T>(
    val info: RequestErrorInfo
) : Resource<T> {

    companion object {
        fun <T> authenticatedRequestError(details: String) =
            Error<T>(RequestErrorInfo(reason = RequestErrorReason.AUTH_ERROR, httpCode = null, details = details))

        /**
         * Only this factory records an HTTP status, and it leaves details empty. Every other
         * factory leaves httpCode null.
         */
        fun <T> httpError(httpCode: Int) =
            Error<T>(
                RequestErrorInfo(
                    reason = RequestErrorReason.HTTP_ERROR,
                    httpCode = httpCode,
                    details = ""
                )
            )

        /**
         * A null details, such as an exception with no message, becomes an empty string, so
         * details is never null.
         */
        fun <T> networkError(details: String?) =
            Error<T>(
                RequestErrorInfo(
                    reason = RequestErrorReason.NETWORK_ERROR,
                    httpCode = null,
                    details = details ?: ""
                )
            )

        /**
         * The given text gets a prefix, so "bad field" is stored as "parsing error: bad field".
         */
        fun <T> malformedBodyError(details: String) =
            Error<T>(
                RequestErrorInfo(
                    reason = RequestErrorReason.RESPONSE_MALFORMED_BODY_ERROR,
                    httpCode = null,
                    details = "parsing error: $details"
                )
            )

        fun <T> missingBodyError() =
            Error<T>(
                RequestErrorInfo(
                    reason = RequestErrorReason.RESPONSE_MISSING_BODY_ERROR,
                    httpCode = null,
                    details = "missing body"
                )
            )

        fun <T> otherError(details: String?) =
            Error<T>(
                RequestErrorInfo(
                    reason = RequestErrorReason.OTHER_ERROR,
                    httpCode = null,
                    details = details ?: ""
                )
            )
    }
}
