/*
 * Runs in its own process so a test can check that a library written at one start is read back at
 * the next. With "write" it fills an empty library; with any other argument it prints one summary
 * line. Both branches use the DAOs of the instance AppDatabase.getInstance gives. "read" needs
 * exactly the one playlist that "write" made, because single() throws when there are none or
 * several.
 */
package com.custom.iptvplayer

import com.custom.iptvplayer.data.local.AppDatabase
import com.custom.iptvplayer.data.model.Category
import com.custom.iptvplayer.data.model.Channel
import com.custom.iptvplayer.data.model.ContentType
import com.custom.iptvplayer.data.model.HiddenCategory
import com.custom.iptvplayer.data.model.Playlist
import com.custom.iptvplayer.data.model.PlaylistType
import com.custom.iptvplayer.data.model.WatchHistory
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.runBlocking

/** A separate run of the app's library in the data folder of APPDATA: "write" fills it, "read" prints it. */
fun main(args: Array<String>) = runBlocking {
    val db = AppDatabase.getInstance()
    if (args.firstOrNull() == "write") {
        val id = db.playlistDao().insert(Playlist(name = "Kept", type = PlaylistType.M3U, m3uUrl = "http://x/list.m3u"))
        db.playlistDao().switchTo(id)
        db.channelDao().insertCategories(listOf(Category(id, "News", "News"), Category(id, "Kids", "Kids")))
        db.channelDao().insertChannels(listOf(
            Channel(playlistId = id, streamId = "1", name = "One", streamUrl = "http://x/1", categoryId = "News"),
            Channel(playlistId = id, streamId = "2", name = "Two", streamUrl = "http://x/2", categoryId = "Kids"),
            Channel(playlistId = id, streamId = "3", name = "Film", streamUrl = "http://x/3.mp4", categoryId = "News",
                contentType = ContentType.MOVIE),
        ))
        // The first live channel listed is marked favourite, and the reading side expects it to be
        // One.
        db.channelDao().setFavorite(db.channelDao().observeChannels(id, ContentType.LIVE).first().first().id, true)
        // Hiding Kids for live content takes Two out of the live list, so read prints live=[One].
        db.channelDao().hide(listOf(HiddenCategory(id, ContentType.LIVE, "Kids")))
        // Film is recorded at 600,000 ms of 6,000,000, which read prints as Film@600000.
        db.historyDao().upsert(WatchHistory("http://x/3.mp4", id, 3, "3", "Film", null, "News", "MOVIE", 600_000, 6_000_000, 1))
    } else {
        val p = db.playlistDao().getAll().single()
        val live = db.channelDao().observeChannels(p.id, ContentType.LIVE).first().map { it.name }
        val favs = db.channelDao().getFavorites(p.id).map { it.name }
        val hidden = db.channelDao().observeHidden(p.id, ContentType.LIVE).first().map { it.categoryId }
        val history = db.historyDao().observe(p.id).first().map { "${it.name}@${it.positionMs}" }
        println("${p.name} active=${p.isActive} live=$live favs=$favs hidden=$hidden history=$history")
    }
}
