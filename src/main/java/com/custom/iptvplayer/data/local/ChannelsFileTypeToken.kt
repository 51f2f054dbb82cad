/*
 * Gson type token describing AppDatabase.ChannelsFile, for deserializing that file.
 */
package com.custom.iptvplayer.data.local

import com.google.gson.reflect.TypeToken

internal class ChannelsFileTypeToken : TypeToken<AppDatabase.ChannelsFile>()
