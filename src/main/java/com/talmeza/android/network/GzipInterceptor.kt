/*
 * Sits in the OkHttp chain and hands callers decompressed response bodies. intercept forwards the
 * request, checks the response with isGzipped, and only passes a match to unzip, which replaces
 * the body and headers. Because the API interface sets Accept-Encoding itself, OkHttp's own
 * transparent decompression does not apply, so this step is what turns gzip bytes into text.
 */
package com.talmeza.android.network

import com.newrelic.agent.android.instrumentation.Instrumented

import java.io.IOException

import okhttp3.Interceptor
import okhttp3.Response
import okhttp3.ResponseBody.Companion.toResponseBody

import okio.BufferedSource
import okio.GzipSource
import okio.buffer

/**
 *
 *  checks the response and, if it is GZIP'd, unzips it and
 *  drops the encoding and length headers
 *
 */
@Instrumented
class GzipInterceptor : Interceptor {

    private fun isGzipped(response: Response): Boolean {
        // The comparison is exact and case-sensitive, so a value such as "GZIP" or "gzip, br" is
        // left compressed.
        return response.header("Content-Encoding") != null &&
                response.header("Content-Encoding").equals("gzip")
    }

    private fun unzip(response: Response): Response {
        if (response.body == null) return response

        val gzipSource: BufferedSource = response.body!!.source()
        val bufferedSource = GzipSource(gzipSource).buffer()

        // The whole decompressed body is read into memory as a UTF-8 string and rewrapped with the
        // original content type; this consumes the original body's source.
        val body = bufferedSource.readUtf8().toResponseBody(response.body!!.contentType())

        // Both headers described the compressed bytes, so keeping Content-Length would give the
        // wrong size for the new body.
        val headers = response.headers
                .newBuilder()
                .removeAll("Content-Encoding")
                .removeAll("Content-Length")
                .build()

        return response
                .newBuilder()
                .headers(headers)
                .body(body)
                .message(response.message)
                .build()
    }

    @Throws(IOException::class)
    override fun intercept(chain: Interceptor.Chain): Response {
        val requestBuilder = chain.request().newBuilder()

        val response = chain.proceed(requestBuilder.build())

        return if (isGzipped(response)) unzip(response) else response
    }
}
