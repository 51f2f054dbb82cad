package androidx.room

import com.custom.iptvplayer.data.local.AppDatabase

/**
 * Stand-in for `androidx.room.withTransaction`, delegating to the database's
 * `transaction`.
 */
suspend fun <R> AppDatabase.withTransaction(block: suspend () -> R): R =
    transaction(block)
