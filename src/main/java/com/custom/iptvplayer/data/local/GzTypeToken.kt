/*
 * Declares a private Gson TypeToken subclass that captures the type Any.
 */
package com.custom.iptvplayer.data.local

import com.google.gson.reflect.TypeToken

private class GzTypeToken : TypeToken<Any>()
