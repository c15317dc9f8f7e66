/*
 * Describes a failed request: a reason, an HTTP status only where one was given, and details that
 * default to empty.
 */
package com.talmeza.android.network

data class RequestErrorInfo(val reason: RequestErrorReason, val httpCode: Int? = null, val details: String = "") {

    constructor(error: RequestErrorReason) : this(reason = error)
    constructor(httpCode: Int) : this(RequestErrorReason.HTTP_ERROR, httpCode)
    /**
     * A null details string is stored as empty.
     */
    constructor(error: RequestErrorReason, details: String?) : this(error, null, details ?: "")

    fun requireHttpCode() : Int {
        return httpCode!!
    }
}
