/*
 * Builds two ApiService instances against the core base URL, each on its own OkHttpClient. The two
 * build paths are identical: a logging interceptor set to NONE, gzip and curl-logging
 * interceptors, and 120-second connect, write and read timeouts. Both services are created once,
 * when the object is first used, and are then shared by every caller.
 */
package com.talmeza.android.network

import com.solviren.android.commoncore.log.L
import com.talmeza.android.utils.CurlInterceptor
import com.talmeza.android.RwConstants
import java.util.concurrent.TimeUnit
import okhttp3.OkHttpClient
import okhttp3.logging.HttpLoggingInterceptor
import retrofit2.Retrofit
import retrofit2.converter.gson.GsonConverterFactory
import retrofit2.converter.scalars.ScalarsConverterFactory

object RetrofitBuilder {

    private val BASE_URL = RwConstants.coreUri()
    private val TAG = RetrofitBuilder::class.java.simpleName

    /**
     * Application interceptors see a request in the order added: logging first, then gzip, then
     * the curl logger, which sends each message to the verbose log under Ok2Curl.
     */
    private fun generateOkHttpClientBuilder(logging: HttpLoggingInterceptor): OkHttpClient {
       return OkHttpClient.Builder()
                .addInterceptor(logging)
                .addInterceptor(GzipInterceptor())
                .addInterceptor(CurlInterceptor { message -> L.v("Ok2Curl", message) })
                .connectTimeout(120, TimeUnit.SECONDS)
                .writeTimeout(120, TimeUnit.SECONDS)
                .readTimeout(120, TimeUnit.SECONDS)
                .build()
    }

    private fun generateOkHttpClientInterceptorBuilder(logging: HttpLoggingInterceptor): OkHttpClient {
        return OkHttpClient.Builder()
            .addInterceptor(logging)
            .addInterceptor(GzipInterceptor())
            .addInterceptor(CurlInterceptor { message -> L.v("Ok2Curl", message) })
            .connectTimeout(120, TimeUnit.SECONDS)
            .writeTimeout(120, TimeUnit.SECONDS)
            .readTimeout(120, TimeUnit.SECONDS)
            .build()
    }

    private fun getRetrofit(): Retrofit {

        val logger = HttpLoggingInterceptor()
        // NONE keeps headers and request and response bodies out of the device log.
        logger.level = HttpLoggingInterceptor.Level.NONE
        val client = generateOkHttpClientBuilder(logger)

        // Retrofit asks converters in the order added, so Scalars handles String and primitive
        // bodies and Gson takes every other type.
        return Retrofit.Builder()
            .baseUrl(BASE_URL)
            .client(client)
            .addConverterFactory(ScalarsConverterFactory.create())
            .addConverterFactory(GsonConverterFactory.create())
            .build()
    }

    private fun getRetrofitInterceptor(): Retrofit {

        val logger = HttpLoggingInterceptor()
        logger.level = HttpLoggingInterceptor.Level.NONE
        val client = generateOkHttpClientInterceptorBuilder(logger)

        return Retrofit.Builder()
            .baseUrl(BASE_URL)
            .client(client)
            .addConverterFactory(ScalarsConverterFactory.create())
            .addConverterFactory(GsonConverterFactory.create())
            .build()
    }

    /**
     * Property initializers run in declaration order, so BASE_URL is set before getRetrofit reads
     * it. Each service has its own client and therefore its own connection pool.
     */
    val apiService: ApiService = getRetrofit().create(ApiService::class.java)

    val interceptorService: ApiService = getRetrofitInterceptor().create(ApiService::class.java)

}
