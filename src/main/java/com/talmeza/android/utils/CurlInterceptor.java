/*
 * Wraps ok2curl's interceptor so that each request passing through this OkHttp interceptor is
 * printed as a curl command via the given logger, with one header rule applied.
 */
package com.talmeza.android.utils;

import androidx.annotation.NonNull;

import com.moczul.ok2curl.Configuration;
import com.moczul.ok2curl.Header;
import com.moczul.ok2curl.modifier.HeaderModifier;

import java.io.IOException;
import java.util.Collections;

import okhttp3.Interceptor;
import okhttp3.Response;
import okhttp3.logging.HttpLoggingInterceptor;

/**
 * Logs each request as a curl command line to an HttpLoggingInterceptor.Logger, through
 * ok2curl's interceptor (which takes its own logger type). The request passes on unchanged.
 */
public class CurlInterceptor implements Interceptor {

    private final com.moczul.ok2curl.CurlInterceptor mCurl;

    public CurlInterceptor(HttpLoggingInterceptor.Logger logger) {
        // the auth token is masked so it does not end up in the logs, as RwNetUtils.toCurlRequest does
        mCurl = new com.moczul.ok2curl.CurlInterceptor(logger::log, new Configuration(Collections.singletonList(new HeaderModifier() {
            @Override
            public boolean matches(@NonNull Header header) {
                // The match ignores case, so "AuthToken" or "AUTHTOKEN" are masked as well.
                return "authToken".equalsIgnoreCase(header.getName());
            }

            @NonNull
            @Override
            public Header modify(@NonNull Header header) {
                // The header name stays and only the value becomes ***, so the curl line still
                // shows that the header was sent.
                return new Header(header.getName(), "***");
            }
        })));
    }

    @NonNull
    @Override
    public Response intercept(@NonNull Chain chain) throws IOException {
        // All the work is delegated, and the response is whatever the rest of the chain returns.
        return mCurl.intercept(chain);
    }
}
