/*
 * Rebuilds one playlist's stored catalogue from its source, returning the outcome as a Result.
 * Channels and categories are fetched according to the playlist type, and earlier favourites are
 * re-marked through favoriteKey. The old rows are then replaced in one transaction, and the
 * playlist row is rewritten with the EPG URL, refresh time and account details. The repository's
 * detectedEpgUrl is read and then reset here.
 */
package com.custom.iptvplayer.data.repository

import androidx.room.withTransaction

import com.custom.iptvplayer.data.model.Channel
import com.custom.iptvplayer.data.model.Playlist
import com.custom.iptvplayer.data.model.PlaylistType
import com.custom.iptvplayer.util.tr
import kotlinx.coroutines.CancellationException

/**
 * Any exception, including the empty-catalogue check, becomes Result.failure instead of
 * propagating; a cancellation is passed on.
 */
internal suspend fun PlaylistRepository.refreshPlaylistBody(playlist: Playlist): Result<Unit> = try {
        val (fetched, categories) = when (playlist.type) {
            PlaylistType.M3U -> fetchM3U(playlist)
            PlaylistType.XTREAM -> fetchXtream(playlist)
        }
        // Rows without a name or category are dropped rather than stored.
        val channels = fetched.filter { it.name.isNotBlank() && it.categoryId.isNotBlank() }
        // This check runs before anything is deleted, so an empty fetch never wipes the existing
        // catalogue.
        if (channels.isEmpty()) throw IllegalStateException(tr("The playlist loaded but had no channels in it. Check the address/login, or try again later."))

        // Carry the user's favorites across the refresh: the channel rows get wiped along
        // with the playlist. Matched by content type + stream URL for non-Xtream playlists,
        // and by content type + stream_id for Xtream playlists or any channel without a URL.
        val favoriteKeys = db.channelDao().getFavorites(playlist.id).mapTo(HashSet()) { favoriteKey(playlist, it) }
        // With no favourites, the fetched list is used as it is and no channel is copied.
        val refreshed = if (favoriteKeys.isEmpty()) channels else channels.map {
            if (favoriteKey(playlist, it) in favoriteKeys) it.copy(isFavorite = true) else it
        }

        // Delete and insert are atomic, so if any insert fails the old channels and categories
        // remain.
        db.withTransaction {
            // Remove the previous catalogue before writing the new one. Full category cleanup
            // is fine because we refetch all categories each time.
            db.channelDao().clearForPlaylist(playlist.id)
            db.channelDao().clearCategoriesForPlaylist(playlist.id)
            // Categories go in before channels, and the channels are then written in batches: for
            // example, 12,000 channels become inserts of 5,000, 5,000 and 2,000.
            db.channelDao().insertCategories(categories)

            // Write the channels in chunks of 5000.
            refreshed.chunked(5_000).forEach { db.channelDao().insertChannels(it) }
        }

        // Remember where this playlist's XMLTV came from, so the guide knows where to look.
        // Prefer the playlist's own non-blank EPG URL; else the one detected while fetching.
        val resolvedEpgUrl = playlist.epgUrl?.takeIf { it.isNotBlank() } ?: detectedEpgUrl

        // Reset so that a later refresh cannot reuse this playlist's detected URL.
        detectedEpgUrl = null

        // Re-read the stored row so the user's active/enabled flags are kept.
        val current = db.playlistDao().getById(playlist.id) ?: playlist
        // Provider account details (subscription expiry, max connections); without them
        // the stored values are kept.
        val account = fetchAccountInfo(playlist)
        // Built from the passed-in playlist, so its fields overwrite the stored row. Only the
        // flags and any missing account values come from the database.
        db.playlistDao().update(
            playlist.copy(
                epgUrl = resolvedEpgUrl,
                isActive = current.isActive,
                lastUpdated = System.currentTimeMillis(),
                isEnabled = current.isEnabled,
                expiresAt = account?.first ?: current.expiresAt,
                maxConnections = account?.second ?: current.maxConnections,
            )
        )
        Result.success(Unit)
    } catch (e: Throwable) {
        if (e is CancellationException) throw e
        Result.failure(e)
    }

/**
 * A content-type plus an identifier, used to match a refreshed channel against the
 * favourites it had before, so hearting still works after an update.
 *
 * The identifier is the stream URL for non-Xtream playlists; for Xtream playlists, and for
 * any channel whose stream URL is blank, it is the stream_id.
 */
private fun favoriteKey(playlist: Playlist, c: Channel): String {
    val usesStreamId =
        playlist.type == PlaylistType.XTREAM || c.streamUrl.isBlank()
    val id = if (usesStreamId) c.streamId else c.streamUrl
    // The separator keeps the two parts apart, so the same id under two content types gives two
    // keys.
    return c.contentType.name + "|" + id
}
