/*
 * Gson type token describing AppDatabase.UserFile, for deserializing that file.
 */
package com.custom.iptvplayer.data.local

import com.google.gson.reflect.TypeToken

internal class UserFileTypeToken : TypeToken<AppDatabase.UserFile>()
