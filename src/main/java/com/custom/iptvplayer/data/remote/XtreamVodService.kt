/*
 * Declares Retrofit calls for VOD and series data, each taking a full URL through @Url. The list
 * endpoints map to typed lists, while the two info endpoints return a Gson JsonObject for the
 * caller to read.
 */
package com.custom.iptvplayer.data.remote

import com.google.gson.JsonObject
import retrofit2.http.GET
import retrofit2.http.Url

/** VOD / series discovery via Xtream-Codes player_api actions. */
interface XtreamVodService {
    @GET
    suspend fun getVodCategories(@Url url: String): List<XtreamCategory>

    @GET
    suspend fun getVodStreams(@Url url: String): List<XtreamVodStream>

    @GET
    suspend fun getSeriesCategories(@Url url: String): List<XtreamCategory>

    @GET
    suspend fun getSeriesList(@Url url: String): List<XtreamSeries>

    /** Returns the raw, untyped JSON object. */
    @GET
    suspend fun getVodInfo(@Url url: String): JsonObject

    @GET
    suspend fun getSeriesInfo(@Url url: String): JsonObject
}
