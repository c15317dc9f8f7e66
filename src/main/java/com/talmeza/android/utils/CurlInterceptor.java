package com.talmeza.android.utils;

import androidx.annotation.NonNull;

import java.io.IOException;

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
        mCurl = new com.moczul.ok2curl.CurlInterceptor(logger::log);
    }

    @NonNull
    @Override
    public Response intercept(@NonNull Chain chain) throws IOException {
        return mCurl.intercept(chain);
    }
}
