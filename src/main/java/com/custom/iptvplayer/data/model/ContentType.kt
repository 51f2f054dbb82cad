/*
 * Kinds of content a Channel or Category row holds; both default to LIVE.
 */
package com.custom.iptvplayer.data.model

enum class ContentType {
    LIVE, MOVIE, SERIES
}
