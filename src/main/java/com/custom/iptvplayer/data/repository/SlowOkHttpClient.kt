/*
 * Derives a client from the shared NetworkModule one, keeping its setup but allowing three-minute
 * reads and ten-minute calls.
 */
package com.custom.iptvplayer.data.repository

import com.custom.iptvplayer.data.remote.NetworkModule

import java.util.concurrent.TimeUnit

import okhttp3.OkHttpClient

private val SlowOkHttpClient: () -> OkHttpClient = {
    NetworkModule.okHttpClient
        .newBuilder()
        .readTimeout(3, TimeUnit.MINUTES)
        .callTimeout(10, TimeUnit.MINUTES)
        .build()
}
