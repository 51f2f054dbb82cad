/*
 * The shared HTTP client and the Retrofit services built on it. Every service call passes a full
 * URL through @Url, so the base URL below is only a placeholder Retrofit requires.
 */
package com.custom.iptvplayer.data.remote

import com.google.gson.GsonBuilder
import java.util.concurrent.TimeUnit
import okhttp3.OkHttpClient
import retrofit2.Retrofit
import retrofit2.converter.gson.GsonConverterFactory

object NetworkModule {
    val okHttpClient: OkHttpClient = OkHttpClient.Builder()
        .connectTimeout(20, TimeUnit.SECONDS)
        .readTimeout(60, TimeUnit.SECONDS)
        .followRedirects(true)
        .build()

    private val retrofit: Retrofit = Retrofit.Builder()
        .baseUrl("http://localhost/")
        .client(okHttpClient)
        .addConverterFactory(GsonConverterFactory.create(GsonBuilder().setLenient().create()))
        .build()

    val xtreamService: XtreamService = retrofit.create(XtreamService::class.java)
    val xtreamVodService: XtreamVodService = retrofit.create(XtreamVodService::class.java)
}
