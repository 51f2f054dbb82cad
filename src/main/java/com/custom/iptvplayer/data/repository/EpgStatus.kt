/*
 * Pairs an EPG loading flag with an optional message, both off by default.
 */
package com.custom.iptvplayer.data.repository

data class EpgStatus(
    val loading: Boolean = false,
    val message: String? = null
)
