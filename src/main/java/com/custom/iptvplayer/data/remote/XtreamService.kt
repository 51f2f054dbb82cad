/*
 * Declares Retrofit calls for live-TV data. Each call takes a complete URL through @Url, which
 * takes the place of any base URL.
 */
package com.custom.iptvplayer.data.remote

import retrofit2.http.GET
import retrofit2.http.Url

interface XtreamService {
    @GET
    suspend fun authenticate(@Url url: String): XtreamAuthResponse

    @GET
    suspend fun getLiveCategories(@Url url: String): List<XtreamCategory>

    @GET
    suspend fun getLiveStreams(@Url url: String): List<XtreamLiveStream>
}
