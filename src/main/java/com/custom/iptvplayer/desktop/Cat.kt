package com.custom.iptvplayer.desktop

/** Special category keys (NUL-prefixed). */
object Cat { const val ALL = "\u0000all"; const val FAVORITES = "\u0000fav"; const val RECENT = "\u0000recent" }
