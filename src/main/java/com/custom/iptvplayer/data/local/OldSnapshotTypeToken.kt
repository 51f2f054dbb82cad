package com.custom.iptvplayer.data.local

import com.google.gson.reflect.TypeToken

/** Gson type for reading a gzipped [AppDatabase.OldSnapshot]. */
internal class OldSnapshotTypeToken : TypeToken<AppDatabase.OldSnapshot>()
