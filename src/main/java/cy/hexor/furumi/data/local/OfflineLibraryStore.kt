/*
 * Keeps the offline library in a local SQLite database: track metadata with cached-media
 * bookkeeping, playlists, liked track ids and a download queue. Each track row stores the full
 * TrackCard as JSON with remote URLs only, plus flat columns for search, sorting and media state.
 * Reads decode the JSON and overlay the column values, swapping in file URIs for cached audio and
 * covers that are marked ready and still exist on disk. Artist, release and search views are built
 * in memory from the stored tracks. Multi-row writes run in one transaction, so a failure leaves
 * the earlier rows in place.
 */
package cy.hexor.furumi.data.local

import android.content.ContentValues
import android.content.Context
import android.database.Cursor
import android.database.sqlite.SQLiteDatabase
import android.database.sqlite.SQLiteOpenHelper
import android.net.Uri
import com.squareup.moshi.JsonAdapter
import com.squareup.moshi.Moshi
import cy.hexor.furumi.data.remote.model.OfflineManifestPlaylistResponse
import cy.hexor.furumi.data.remote.model.OfflineManifestTrackResponse
import cy.hexor.furumi.domain.model.ArtistCard
import cy.hexor.furumi.domain.model.ArtistDetail
import cy.hexor.furumi.domain.model.ArtistPage
import cy.hexor.furumi.domain.model.OfflineDownloadQueueState
import cy.hexor.furumi.domain.model.PlaylistCard
import cy.hexor.furumi.domain.model.PlaylistDetail
import cy.hexor.furumi.domain.model.ReleaseCard
import cy.hexor.furumi.domain.model.ReleaseDetail
import cy.hexor.furumi.domain.model.SearchResults
import cy.hexor.furumi.domain.model.TrackCard
import dagger.hilt.android.qualifiers.ApplicationContext
import java.io.File
import javax.inject.Inject
import javax.inject.Singleton
import org.json.JSONArray

/**
 * Runs block inside a transaction that commits only if block returns normally. An exception rolls
 * back every write made in block and then propagates.
 */
private inline fun <T> SQLiteDatabase.transaction(block: SQLiteDatabase.() -> T): T {
    beginTransaction()
    try {
        val result = block()
        setTransactionSuccessful()
        return result
    } finally {
        endTransaction()
    }
}

// Updates the row with the given key, inserting it when no row matched
private fun SQLiteDatabase.insertOrUpdate(table: String, keyColumn: String, key: Long, values: ContentValues) {
    // Updating first leaves columns absent from values, such as cache status, paths and play
    // counts, untouched on an existing row. An insert with CONFLICT_REPLACE would reset those
    // columns to their defaults.
    val updated = update(table, values, "$keyColumn = ?", arrayOf(key.toString()))
    if (updated == 0) {
        insertWithOnConflict(table, null, values, SQLiteDatabase.CONFLICT_REPLACE)
    }
}

/**
 * Serializes ids as a JSON array; for example, the list 3, 7 becomes the text [3,7].
 */
private fun List<Long>.toJsonArrayString(): String = JSONArray().apply {
    this@toJsonArrayString.forEach { put(it) }
}.toString()

/**
 * Null, blank or malformed JSON yields an empty list, and entries that are not numbers read as 0
 * through optLong.
 */
private fun String?.longListFromJson(): List<Long> {
    if (isNullOrBlank()) return emptyList()
    return runCatching {
        JSONArray(this).let { array ->
            List(array.length()) { array.optLong(it) }
        }
    }.getOrDefault(emptyList())
}

private fun Boolean.toInt(): Int = if (this) 1 else 0

/**
 * Lookups by name throw IllegalArgumentException when the cursor lacks the column, so every
 * query's projection must include each column it reads.
 */
private fun Cursor.columnIndexOrThrow(name: String): Int = getColumnIndexOrThrow(name)
/**
 * The non-null return type makes this throw when the column is NULL, so nullable columns must go
 * through getStringOrNull.
 */
private fun Cursor.getString(name: String): String = getString(columnIndexOrThrow(name))
private fun Cursor.getStringOrNull(name: String): String? =
    columnIndexOrThrow(name).let { idx -> if (isNull(idx)) null else getString(idx) }

private fun Cursor.getLong(name: String): Long = getLong(columnIndexOrThrow(name))
private fun Cursor.getLongOrNull(name: String): Long? =
    columnIndexOrThrow(name).let { idx -> if (isNull(idx)) null else getLong(idx) }

private fun Cursor.getInt(name: String): Int = getInt(columnIndexOrThrow(name))
private inline fun <T> Cursor.useCursor(block: (Cursor) -> T): T = use(block)

@Singleton
class OfflineLibraryStore @Inject constructor(
    @ApplicationContext context: Context,
    moshi: Moshi,
) {
    // The database opens lazily, on the first access to writableDatabase or readableDatabase.
    private val dbHelper = OfflineDbHelper(context.applicationContext)
    // Converts whole TrackCard objects to and from the text kept in COL_TRACK_JSON.
    private val trackAdapter: JsonAdapter<TrackCard> = moshi.adapter(TrackCard::class.java)

    // Writes all the tracks in one transaction. An empty list returns before the database is
    // opened.
    fun upsertTracks(tracks: List<TrackCard>) {
        if (tracks.isEmpty()) return
        val db = dbHelper.writableDatabase
        db.transaction {
            tracks.forEach { upsertTrackLocked(it) }
        }
    }

    // Applies server manifest entries to track rows without touching the track JSON, local paths,
    // counters or pin. If a stored audio or cover hash differs from the manifest's, that media is
    // marked stale. A row with no stored hash is never marked, so the first manifest for a track
    // flags nothing. A new id gets a row with only these columns and no JSON, and reads skip it
    // until upsertTracks supplies one.
    fun upsertManifestTracks(tracks: List<OfflineManifestTrackResponse>) {
        if (tracks.isEmpty()) return
        val db = dbHelper.writableDatabase
        db.transaction {
            tracks.forEach { remoteTrack ->
                val existing = getTrackRecordLocked(remoteTrack.id)
                // Example: a stored hash a1 and a manifest hash a2 mark audio stale. A stored null
                // with manifest a2 does not. A stored a1 with a null manifest hash does, since a1
                // differs from null.
                val audioChanged = existing?.audioHash != null && existing.audioHash != remoteTrack.audioHash
                val coverChanged = existing?.coverHash != null && existing.coverHash != remoteTrack.coverHash
                val values = ContentValues().apply {
                    put(COL_TRACK_ID, remoteTrack.id)
                    put(COL_UPDATED_AT, remoteTrack.updatedAt)
                    // The plain and the remote URL columns both get the server URL. File URIs for
                    // cached media are never stored here; toTrackCard builds them at read time.
                    put(COL_STREAM_URL, remoteTrack.streamUrl)
                    put(COL_REMOTE_STREAM_URL, remoteTrack.streamUrl)
                    put(COL_AUDIO_HASH, remoteTrack.audioHash)
                    put(COL_AUDIO_SIZE_BYTES, remoteTrack.audioSizeBytes)
                    put(COL_AUDIO_MIME_TYPE, remoteTrack.audioMimeType)
                    put(COL_AUDIO_UPDATED_AT, remoteTrack.audioUpdatedAt)
                    put(COL_COVER_URL, remoteTrack.coverUrl)
                    put(COL_REMOTE_COVER_URL, remoteTrack.coverUrl)
                    put(COL_COVER_HASH, remoteTrack.coverHash)
                    put(COL_COVER_UPDATED_AT, remoteTrack.coverUpdatedAt)
                    if (audioChanged) {
                        put(COL_AUDIO_STATUS, STATUS_STALE)
                    }
                    if (coverChanged) {
                        put(COL_COVER_STATUS, STATUS_STALE)
                    }
                }
                insertOrUpdate(TABLE_TRACKS, COL_TRACK_ID, remoteTrack.id, values)
            }
        }
    }

    // Writes the playlist's tracks and then the playlist row in one transaction, and keeps the
    // track order in the JSON id list. The updated-at column gets the current epoch milliseconds
    // as text, whereas replacePlaylists stores the server's value.
    fun upsertPlaylistDetail(detail: PlaylistDetail) {
        val db = dbHelper.writableDatabase
        db.transaction {
            detail.tracks.forEach { upsertTrackLocked(it) }
            val playlist = detail.playlist
            val values = ContentValues().apply {
                put(COL_PLAYLIST_ID, playlist.id)
                put(COL_PLAYLIST_TITLE, playlist.title)
                put(COL_PLAYLIST_DESCRIPTION, detail.description)
                put(COL_PLAYLIST_UPDATED_AT, System.currentTimeMillis().toString())
                put(COL_PLAYLIST_IS_OWN, if (playlist.isOwn) 1 else 0)
                put(COL_PLAYLIST_OWNER_NAME, playlist.ownerName)
                put(COL_PLAYLIST_IS_PUBLIC, if (playlist.isPublic) 1 else 0)
                put(COL_PLAYLIST_IS_SAVED, if (playlist.isSaved) 1 else 0)
                put(COL_PLAYLIST_KIND, playlist.kind)
                put(COL_PLAYLIST_TRACK_IDS, detail.tracks.map { it.id }.toJsonArrayString())
            }
            insertOrUpdate(TABLE_PLAYLISTS, COL_PLAYLIST_ID, playlist.id, values)
        }
    }

    // Deletes every playlist row and inserts the given ones inside one transaction, so playlists
    // absent from the list disappear and an empty list clears them all. Track rows are not
    // touched. If the list has a duplicate id, insert reports the key conflict without throwing,
    // so the first entry stays.
    fun replacePlaylists(playlists: List<OfflineManifestPlaylistResponse>) {
        val db = dbHelper.writableDatabase
        db.transaction {
            delete(TABLE_PLAYLISTS, null, null)
            playlists.forEach { playlist ->
                val values = ContentValues().apply {
                    put(COL_PLAYLIST_ID, playlist.id)
                    put(COL_PLAYLIST_TITLE, playlist.title)
                    put(COL_PLAYLIST_DESCRIPTION, playlist.description)
                    put(COL_PLAYLIST_UPDATED_AT, playlist.updatedAt)
                    put(COL_PLAYLIST_IS_OWN, if (playlist.isOwn) 1 else 0)
                    put(COL_PLAYLIST_OWNER_NAME, playlist.ownerName)
                    put(COL_PLAYLIST_IS_PUBLIC, if (playlist.isPublic) 1 else 0)
                    put(COL_PLAYLIST_IS_SAVED, if (playlist.isSaved) 1 else 0)
                    put(COL_PLAYLIST_KIND, playlist.kind)
                    put(COL_PLAYLIST_TRACK_IDS, playlist.trackIds.toJsonArrayString())
                }
                insert(TABLE_PLAYLISTS, null, values)
            }
        }
    }

    // Replaces the whole liked set in one transaction; an empty set removes all likes.
    fun replaceLikedTrackIds(trackIds: Set<Long>) {
        val db = dbHelper.writableDatabase
        db.transaction {
            delete(TABLE_LIKES, null, null)
            trackIds.forEach { trackId ->
                insert(
                    TABLE_LIKES,
                    null,
                    ContentValues().apply { put(COL_LIKE_TRACK_ID, trackId) },
                )
            }
        }
    }

    fun getLikedTrackIds(): Set<Long> {
        return dbHelper.readableDatabase.query(
            TABLE_LIKES,
            arrayOf(COL_LIKE_TRACK_ID),
            null,
            null,
            null,
            null,
            null,
        ).use { cursor ->
            buildSet {
                while (cursor.moveToNext()) {
                    add(cursor.getLong(COL_LIKE_TRACK_ID))
                }
            }
        }
    }

    // Lists own playlists first, then the rest by title ignoring case. The track count is the
    // length of the stored id list, even when some of those ids have no stored track.
    fun getPlaylists(): List<PlaylistCard> {
        return dbHelper.readableDatabase.query(
            TABLE_PLAYLISTS,
            null,
            null,
            null,
            null,
            null,
            "$COL_PLAYLIST_IS_OWN DESC, $COL_PLAYLIST_TITLE COLLATE NOCASE",
        ).use { cursor ->
            buildList {
                while (cursor.moveToNext()) {
                    val trackIds = cursor.getString(COL_PLAYLIST_TRACK_IDS).longListFromJson()
                    add(cursor.toPlaylistCard(trackCount = trackIds.size))
                }
            }
        }
    }

    fun getPlaylistDetail(playlistId: Long): PlaylistDetail? {
        dbHelper.readableDatabase.query(
            TABLE_PLAYLISTS,
            null,
            "$COL_PLAYLIST_ID = ?",
            arrayOf(playlistId.toString()),
            null,
            null,
            null,
            "1",
        ).use { cursor ->
            if (!cursor.moveToFirst()) return null
            // Ids come from the stored JSON list and are resolved one at a time. The returned
            // tracks can therefore be fewer than the playlist's track count when some ids have no
            // decodable row.
            val trackIds = cursor.getString(COL_PLAYLIST_TRACK_IDS).longListFromJson()
            return PlaylistDetail(
                playlist = cursor.toPlaylistCard(trackCount = trackIds.size),
                description = cursor.getStringOrNull(COL_PLAYLIST_DESCRIPTION),
                tracks = getTracksByIds(trackIds),
            )
        }
    }

    // Finds tracks whose title, release title or joined artist names contain the trimmed,
    // lowercased query. Results are ranked by most played, then most recently accessed, then
    // title. Artists are derived only from the matched tracks.
    fun search(query: String, limit: Int): SearchResults {
        val normalized = query.trim().lowercase()
        // A blank query returns empty results without touching the database.
        if (normalized.isBlank()) return SearchResults(emptyList(), emptyList(), emptyList())

        // Example: the query " Rock " becomes the pattern %rock%, which matches any position.
        val like = "%$normalized%"
        // The limit is applied in SQL before decoding, so rows whose JSON is missing or unreadable
        // leave fewer tracks than the limit.
        val tracks = dbHelper.readableDatabase.query(
            TABLE_TRACKS,
            null,
            "$COL_TITLE_SORT LIKE ? OR lower($COL_RELEASE_TITLE) LIKE ? OR $COL_ARTISTS_SORT LIKE ?",
            arrayOf(like, like, like),
            null,
            null,
            "$COL_PLAY_COUNT DESC, $COL_LAST_ACCESSED_AT DESC, $COL_TITLE_SORT",
            limit.toString(),
        ).use { cursor ->
            buildList {
                while (cursor.moveToNext()) {
                    cursor.toTrackCard(preferLocalMedia = true)?.let(::add)
                }
            }
        }

        // A track's artist refs are used when it has any; otherwise its plain names are used, with
        // hash-derived ids. Duplicates collapse by id:name key and at most limit artists are kept.
        // The last card value counts the matched tracks linked to the artist by ref id or by
        // case-insensitive name.
        val artists = tracks.flatMap { track ->
            track.artistRefs.map { ArtistSeed(it) }.ifEmpty {
                track.artists.map { ArtistSeed(it) }
            }
        }.distinctBy { it.artistKey }
            .take(limit)
            .map { seed ->
                ArtistCard(
                    seed.artistId,
                    seed.artistName,
                    null,
                    0,
                    tracks.count { track ->
                        track.artistRefs.any { it.id == seed.artistId } ||
                            track.artists.any { it.equals(seed.artistName, ignoreCase = true) }
                    },
                )
            }

        return SearchResults(artists, artists, tracks)
    }

    // Builds artist pages in memory from every decodable track. Seeds are grouped by id:name key,
    // so one id under two spellings becomes two entries. Each card counts distinct releases, keyed
    // by release id or else by release title hash, and uses the group's seed count as its track
    // figure. The list is then sorted by lowercase name.
    fun getArtists(page: Int, limit: Int): ArtistPage {
        val tracks = getAllTracks(preferLocalMedia = true)
        val artists = tracks.flatMap { track ->
            track.artistRefs.map { ArtistSeed(it) }.ifEmpty {
                track.artists.map { ArtistSeed(it) }
            }
        }.groupBy { it.artistKey }
            .map { (_, seeds) ->
                val seed = seeds.first()
                val releaseCount = tracks
                    .filter { track ->
                        track.artistRefs.any { it.id == seed.artistId } ||
                            track.artists.any { it.equals(seed.artistName, ignoreCase = true) }
                    }
                    .mapNotNull { it.releaseId ?: it.releaseTitle?.hashCode()?.toLong() }
                    .distinct()
                    .size
                ArtistCard(
                    seed.artistId,
                    seed.artistName,
                    null,
                    releaseCount,
                    seeds.size,
                )
            }
            .sortedBy { it.name.lowercase() }
        // Pages are 1-based, and a page of 0 or less becomes 1. Example: with 25 artists and limit
        // 10, page 3 covers indices 20 to 25 with hasMore false, and page 4 clamps fromIndex to 25
        // and returns an empty list. The limit must not be negative, or subList receives a
        // negative index.
        val safePage = page.coerceAtLeast(1)
        val fromIndex = ((safePage - 1) * limit).coerceAtMost(artists.size)
        val toIndex = (fromIndex + limit).coerceAtMost(artists.size)
        return ArtistPage(
            items = artists.subList(fromIndex, toIndex),
            total = artists.size.toLong(),
            page = safePage,
            perPage = limit,
            hasMore = toIndex < artists.size,
        )
    }

    // Selects tracks whose refs contain the id, or, for tracks with no refs, whose plain name
    // hashes to it the way ArtistSeed does. Returns null when no track matches.
    fun getArtistDetail(artistId: Long): ArtistDetail? {
        val tracks = getAllTracks(preferLocalMedia = true).filter { track ->
            track.artistRefs.any { it.id == artistId } ||
                (track.artistRefs.isEmpty() && track.artists.any { ArtistSeed(it).artistId == artistId })
        }
        if (tracks.isEmpty()) return null
        // The name comes from the first matching ref. When only plain names matched, it falls back
        // to the first artist name of the first selected track, and a blank result later becomes
        // Unknown artist.
        val name = tracks.firstNotNullOfOrNull { track ->
            track.artistRefs.firstOrNull { it.id == artistId }?.name
        } ?: tracks.first().artists.firstOrNull().orEmpty()
        // Tracks are grouped into releases by release id, else by release title hash, else by the
        // track's own id. Each track without release data therefore forms a release of its own.
        val releases = tracks.groupBy { it.releaseId ?: it.releaseTitle?.hashCode()?.toLong() ?: it.id }
            .map { (releaseKey, releaseTracks) ->
                ReleaseCard(
                    releaseKey,
                    releaseTracks.first().releaseTitle ?: "Unknown release",
                    null,
                    releaseTracks.firstNotNullOfOrNull { it.releaseYear },
                    releaseTracks.firstNotNullOfOrNull { it.coverUrl },
                    releaseTracks.size,
                )
            }
        // The top tracks are all the selected tracks in title order, and no featured tracks are
        // produced offline.
        return ArtistDetail(
            artist = ArtistCard(
                artistId,
                name.ifBlank { "Unknown artist" },
                null,
                releases.size,
                tracks.size,
            ),
            releases = releases,
            topTracks = tracks,
            featuredTracks = emptyList(),
        )
    }

    // A release is found only by a stored release id, so the title-hash keys that getArtistDetail
    // builds do not resolve here.
    fun getReleaseDetail(releaseId: Long): ReleaseDetail? {
        val tracks = getAllTracks(preferLocalMedia = true).filter { it.releaseId == releaseId }
        if (tracks.isEmpty()) return null
        val release = ReleaseCard(
            releaseId,
            tracks.first().releaseTitle ?: "Unknown release",
            null,
            tracks.firstNotNullOfOrNull { it.releaseYear },
            tracks.firstNotNullOfOrNull { it.coverUrl },
            tracks.size,
        )
        // Artists come only from refs and are deduplicated by id; plain-name artists are not
        // listed. Each card gets 1 as its release figure and counts the release's tracks that
        // carry that ref.
        val artists = tracks
            .flatMap { it.artistRefs }
            .distinctBy { it.id }
            .map { artist ->
                ArtistCard(
                    artist.id,
                    artist.name,
                    null,
                    1,
                    tracks.count { track -> track.artistRefs.any { it.id == artist.id } },
                )
            }
        return ReleaseDetail(
            release = release,
            artists = artists,
            tracks = tracks,
        )
    }

    // Reads one row and returns null when the id is unknown or its JSON is missing or unreadable.
    fun getTrack(trackId: Long, preferLocalMedia: Boolean = true): TrackCard? {
        return dbHelper.readableDatabase.query(
            TABLE_TRACKS,
            null,
            "$COL_TRACK_ID = ?",
            arrayOf(trackId.toString()),
            null,
            null,
            null,
            "1",
        ).use { cursor ->
            if (cursor.moveToFirst()) cursor.toTrackCard(preferLocalMedia) else null
        }
    }

    // Keeps the input order and any duplicates, drops ids that do not resolve, and runs one query
    // per id.
    fun getTracksByIds(trackIds: List<Long>, preferLocalMedia: Boolean = true): List<TrackCard> {
        if (trackIds.isEmpty()) return emptyList()
        return trackIds.mapNotNull { getTrack(it, preferLocalMedia) }
    }

    // Stamps the access time and increments the play count, which feed search ranking and eviction
    // order. An unknown id updates nothing.
    fun markTrackAccessed(trackId: Long) {
        val now = System.currentTimeMillis()
        dbHelper.writableDatabase.execSQL(
            "UPDATE $TABLE_TRACKS SET $COL_LAST_ACCESSED_AT = ?, $COL_PLAY_COUNT = $COL_PLAY_COUNT + 1 WHERE $COL_TRACK_ID = ?",
            arrayOf(now, trackId),
        )
    }

    // Records a finished audio file as ready and stamps the access time; a negative size is stored
    // as 0.
    fun markAudioCached(trackId: Long, path: String, sizeBytes: Long) {
        updateMediaColumns(trackId, COL_LOCAL_AUDIO_PATH, COL_AUDIO_STATUS, COL_CACHED_AUDIO_BYTES, path, sizeBytes)
    }

    fun markCoverCached(trackId: Long, path: String, sizeBytes: Long) {
        updateMediaColumns(trackId, COL_LOCAL_COVER_PATH, COL_COVER_STATUS, COL_CACHED_COVER_BYTES, path, sizeBytes)
    }

    // Resets the audio to none and also clears the pin, so the row cannot stay pinned without a
    // file.
    fun markAudioRemoved(trackId: Long) {
        val db = dbHelper.writableDatabase
        val values = ContentValues().apply {
            putNull(COL_LOCAL_AUDIO_PATH)
            put(COL_AUDIO_STATUS, STATUS_NONE)
            put(COL_CACHED_AUDIO_BYTES, 0L)
            put(COL_AUDIO_PINNED, 0)
        }
        db.update(TABLE_TRACKS, values, "$COL_TRACK_ID = ?", arrayOf(trackId.toString()))
    }

    // Pinned audio is left out of cachedAudioEntriesForEviction, and markAudioRemoved resets the
    // pin.
    fun markAudioPinned(trackId: Long, pinned: Boolean) {
        val db = dbHelper.writableDatabase
        val values = ContentValues().apply {
            put(COL_AUDIO_PINNED, if (pinned) 1 else 0)
        }
        db.update(TABLE_TRACKS, values, "$COL_TRACK_ID = ?", arrayOf(trackId.toString()))
    }

    // Same reset as markAudioRemoved, but for covers, which have no pin to clear.
    fun markCoverRemoved(trackId: Long) {
        val db = dbHelper.writableDatabase
        val values = ContentValues().apply {
            putNull(COL_LOCAL_COVER_PATH)
            put(COL_COVER_STATUS, STATUS_NONE)
            put(COL_CACHED_COVER_BYTES, 0L)
        }
        db.update(TABLE_TRACKS, values, "$COL_TRACK_ID = ?", arrayOf(trackId.toString()))
    }

    // Resets the media columns of every row but keeps metadata, play counts and access times.
    // Files on disk are not deleted here.
    fun clearCachedMedia() {
        val db = dbHelper.writableDatabase
        val values = ContentValues().apply {
            putNull(COL_LOCAL_AUDIO_PATH)
            put(COL_AUDIO_STATUS, STATUS_NONE)
            put(COL_CACHED_AUDIO_BYTES, 0L)
            put(COL_AUDIO_PINNED, 0)
            putNull(COL_LOCAL_COVER_PATH)
            put(COL_COVER_STATUS, STATUS_NONE)
            put(COL_CACHED_COVER_BYTES, 0L)
        }
        db.update(TABLE_TRACKS, values, null, null)
    }

    // Returns ready, unpinned audio that has a path, least recently accessed first and, on ties,
    // least played first. File existence is not checked.
    fun cachedAudioEntriesForEviction(): List<OfflineCachedMediaEntry> {
        return dbHelper.readableDatabase.query(
            TABLE_TRACKS,
            arrayOf(COL_TRACK_ID, COL_LOCAL_AUDIO_PATH, COL_CACHED_AUDIO_BYTES, COL_LAST_ACCESSED_AT, COL_PLAY_COUNT),
            "$COL_AUDIO_STATUS = ? AND $COL_LOCAL_AUDIO_PATH IS NOT NULL AND $COL_AUDIO_PINNED = 0",
            arrayOf(STATUS_READY),
            null,
            null,
            "$COL_LAST_ACCESSED_AT ASC, $COL_PLAY_COUNT ASC",
        ).use { cursor ->
            buildList {
                while (cursor.moveToNext()) {
                    add(
                        OfflineCachedMediaEntry(
                            trackId = cursor.getLong(COL_TRACK_ID),
                            path = cursor.getString(COL_LOCAL_AUDIO_PATH),
                            sizeBytes = cursor.getLong(COL_CACHED_AUDIO_BYTES),
                            lastAccessedAtMs = cursor.getLong(COL_LAST_ACCESSED_AT),
                            playCount = cursor.getInt(COL_PLAY_COUNT),
                        ),
                    )
                }
            }
        }
    }

    // A row stale in both audio and cover yields two entries, while stale media with no local path
    // yields none.
    fun staleMediaPaths(): List<OfflineStaleMediaPath> {
        return dbHelper.readableDatabase.query(
            TABLE_TRACKS,
            arrayOf(COL_TRACK_ID, COL_LOCAL_AUDIO_PATH, COL_AUDIO_STATUS, COL_LOCAL_COVER_PATH, COL_COVER_STATUS),
            "$COL_AUDIO_STATUS = ? OR $COL_COVER_STATUS = ?",
            arrayOf(STATUS_STALE, STATUS_STALE),
            null,
            null,
            null,
        ).use { cursor ->
            buildList {
                while (cursor.moveToNext()) {
                    if (cursor.getStringOrNull(COL_AUDIO_STATUS) == STATUS_STALE) {
                        cursor.getStringOrNull(COL_LOCAL_AUDIO_PATH)?.let { path ->
                            add(OfflineStaleMediaPath(cursor.getLong(COL_TRACK_ID), path, isAudio = true))
                        }
                    }
                    if (cursor.getStringOrNull(COL_COVER_STATUS) == STATUS_STALE) {
                        cursor.getStringOrNull(COL_LOCAL_COVER_PATH)?.let { path ->
                            add(OfflineStaleMediaPath(cursor.getLong(COL_TRACK_ID), path, isAudio = false))
                        }
                    }
                }
            }
        }
    }

    // Sums cached audio and cover bytes over all rows and counts the rows with ready audio.
    // COALESCE turns an empty table into 0 and 0.
    fun storageStats(): OfflineStorageStats {
        dbHelper.readableDatabase.rawQuery(
            "SELECT COALESCE(SUM($COL_CACHED_AUDIO_BYTES + $COL_CACHED_COVER_BYTES), 0), COALESCE(SUM(CASE WHEN $COL_AUDIO_STATUS = '$STATUS_READY' THEN 1 ELSE 0 END), 0) FROM $TABLE_TRACKS",
            null,
        ).use { cursor ->
            return if (cursor.moveToFirst()) {
                OfflineStorageStats(
                    usedBytes = cursor.getLong(0),
                    cachedTrackCount = cursor.getInt(1),
                )
            } else {
                OfflineStorageStats(0L, 0)
            }
        }
    }

    // Upserts each track and sets its queue row to pending. This clears any earlier error or
    // running state and moves the row to the back by enqueue time. An empty list only reads the
    // current state.
    fun enqueueOfflineDownloadTracks(tracks: List<TrackCard>): OfflineDownloadQueueState {
        if (tracks.isEmpty()) return offlineDownloadQueueState()
        val now = System.currentTimeMillis()
        val db = dbHelper.writableDatabase
        db.transaction {
            // A duplicate id in the input is written once, from its first occurrence.
            tracks.distinctBy { it.id }.forEach { track ->
                upsertTrackLocked(track)
                val values = ContentValues().apply {
                    put(COL_DOWNLOAD_TRACK_ID, track.id)
                    put(COL_DOWNLOAD_STATUS, STATUS_PENDING)
                    putNull(COL_DOWNLOAD_ERROR)
                    put(COL_DOWNLOAD_ENQUEUED_AT, now)
                    put(COL_DOWNLOAD_UPDATED_AT, now)
                }
                insertOrUpdate(TABLE_DOWNLOAD_QUEUE, COL_DOWNLOAD_TRACK_ID, track.id, values)
            }
        }
        return offlineDownloadQueueState()
    }

    // Returns the oldest pending or running entry, so a running entry is handed out again until it
    // is completed or failed. Queue entries whose track row is missing or unreadable are deleted
    // as a side effect and skipped.
    fun nextPendingOfflineDownloadTrack(): TrackCard? {
        val trackIds = dbHelper.readableDatabase.query(
            TABLE_DOWNLOAD_QUEUE,
            arrayOf(COL_DOWNLOAD_TRACK_ID),
            "$COL_DOWNLOAD_STATUS IN (?, ?)",
            arrayOf(STATUS_PENDING, STATUS_RUNNING),
            null,
            null,
            "$COL_DOWNLOAD_ENQUEUED_AT ASC",
        ).use { cursor ->
            buildList {
                while (cursor.moveToNext()) {
                    add(cursor.getLong(COL_DOWNLOAD_TRACK_ID))
                }
            }
        }
        // With preferLocalMedia false the track carries its remote stream and cover URLs even when
        // files are cached.
        return trackIds.firstNotNullOfOrNull { trackId ->
            getTrack(trackId, preferLocalMedia = false)
                ?: run {
                    markOfflineDownloadCompleted(trackId)
                    null
                }
        }
    }

    fun markOfflineDownloadRunning(trackId: Long): OfflineDownloadQueueState {
        return updateOfflineDownloadStatus(trackId, STATUS_RUNNING, error = null)
    }

    // Completion deletes the queue row instead of storing a status; an unknown id changes nothing.
    fun markOfflineDownloadCompleted(trackId: Long): OfflineDownloadQueueState {
        dbHelper.writableDatabase.delete(
            TABLE_DOWNLOAD_QUEUE,
            "$COL_DOWNLOAD_TRACK_ID = ?",
            arrayOf(trackId.toString()),
        )
        return offlineDownloadQueueState()
    }

    // Failed rows stay in the queue, outside the active set, until they are enqueued again or
    // completed.
    fun markOfflineDownloadFailed(trackId: Long, error: String?): OfflineDownloadQueueState {
        return updateOfflineDownloadStatus(trackId, STATUS_FAILED, error)
    }

    // Rows are read newest update first, so lastError is the first non-null error among failed
    // rows in that order. Both sets keep the same newest-first order, and rows with any other
    // status are ignored.
    fun offlineDownloadQueueState(): OfflineDownloadQueueState {
        dbHelper.readableDatabase.query(
            TABLE_DOWNLOAD_QUEUE,
            arrayOf(COL_DOWNLOAD_TRACK_ID, COL_DOWNLOAD_STATUS, COL_DOWNLOAD_ERROR),
            null,
            null,
            null,
            null,
            "$COL_DOWNLOAD_UPDATED_AT DESC",
        ).use { cursor ->
            val active = linkedSetOf<Long>()
            val failed = linkedSetOf<Long>()
            var error: String? = null
            while (cursor.moveToNext()) {
                val trackId = cursor.getLong(COL_DOWNLOAD_TRACK_ID)
                when (cursor.getString(COL_DOWNLOAD_STATUS)) {
                    STATUS_PENDING, STATUS_RUNNING -> active += trackId
                    STATUS_FAILED -> {
                        failed += trackId
                        if (error == null) {
                            error = cursor.getStringOrNull(COL_DOWNLOAD_ERROR)
                        }
                    }
                }
            }
            return OfflineDownloadQueueState(
                activeTrackIds = active,
                failedTrackIds = failed,
                lastError = error,
            )
        }
    }

    // Changes the status, error and update time of an existing queue row. An id not in the queue
    // stays absent, because no row is inserted.
    private fun updateOfflineDownloadStatus(
        trackId: Long,
        status: String,
        error: String?,
    ): OfflineDownloadQueueState {
        val db = dbHelper.writableDatabase
        val values = ContentValues().apply {
            put(COL_DOWNLOAD_STATUS, status)
            if (error == null) {
                putNull(COL_DOWNLOAD_ERROR)
            } else {
                put(COL_DOWNLOAD_ERROR, error)
            }
            put(COL_DOWNLOAD_UPDATED_AT, System.currentTimeMillis())
        }
        db.update(
            TABLE_DOWNLOAD_QUEUE,
            values,
            "$COL_DOWNLOAD_TRACK_ID = ?",
            arrayOf(trackId.toString()),
        )
        return offlineDownloadQueueState()
    }

    // Rows without track JSON, such as those created only by manifests, are excluded. Results are
    // ordered by lowercase title.
    private fun getAllTracks(preferLocalMedia: Boolean): List<TrackCard> {
        return dbHelper.readableDatabase.query(
            TABLE_TRACKS,
            null,
            "$COL_TRACK_JSON IS NOT NULL",
            null,
            null,
            null,
            COL_TITLE_SORT,
        ).use { cursor ->
            buildList {
                while (cursor.moveToNext()) {
                    cursor.toTrackCard(preferLocalMedia)?.let(::add)
                }
            }
        }
    }

    // Runs on the receiver database, inside the caller's transaction. The JSON copy always holds
    // remote URLs and no local paths, so cache state lives only in columns. Cache statuses and
    // counters are set only for new rows, which leaves an existing row's cached files, play count
    // and pin intact.
    private fun SQLiteDatabase.upsertTrackLocked(track: TrackCard) {
        val existing = getTrackRecordLocked(track.id)
        // A blank remote stream URL falls back to streamUrl, and a null remote cover URL to
        // coverUrl. A card read with local media has file URIs in streamUrl and coverUrl but keeps
        // the server URLs in its remote fields, so writing it back stores the server URLs.
        val remoteStreamUrl = track.remoteStreamUrl.ifBlank { track.streamUrl }
        val remoteCoverUrl = track.remoteCoverUrl ?: track.coverUrl
        val storedTrack = track.copy(
            coverUrl = remoteCoverUrl,
            streamUrl = remoteStreamUrl,
            localAudioPath = null,
            localCoverPath = null,
            isAudioCached = false,
        )
        val values = ContentValues().apply {
            put(COL_TRACK_ID, track.id)
            put(COL_TITLE, track.title)
            put(COL_TITLE_SORT, track.title.lowercase())
            // Artist names are joined by spaces and lowercased for substring search.
            put(COL_ARTISTS_SORT, track.artists.joinToString(" ").lowercase())
            put(COL_RELEASE_ID, track.releaseId)
            put(COL_RELEASE_TITLE, track.releaseTitle)
            put(COL_RELEASE_YEAR, track.releaseYear)
            put(COL_DURATION_SECONDS, track.durationSeconds)
            put(COL_COVER_URL, remoteCoverUrl)
            put(COL_REMOTE_COVER_URL, remoteCoverUrl)
            put(COL_STREAM_URL, remoteStreamUrl)
            put(COL_REMOTE_STREAM_URL, remoteStreamUrl)
            put(COL_TRACK_JSON, trackAdapter.toJson(storedTrack))
            put(COL_UPDATED_AT, track.metadataUpdatedAt)
            put(COL_AUDIO_HASH, track.audioHash)
            put(COL_AUDIO_SIZE_BYTES, track.audioSizeBytes)
            put(COL_AUDIO_MIME_TYPE, track.audioMimeType)
            put(COL_AUDIO_UPDATED_AT, track.audioUpdatedAt)
            put(COL_COVER_HASH, track.coverHash)
            put(COL_COVER_UPDATED_AT, track.coverUpdatedAt)
            if (existing == null) {
                put(COL_AUDIO_STATUS, STATUS_NONE)
                put(COL_COVER_STATUS, STATUS_NONE)
                put(COL_CACHED_AUDIO_BYTES, 0L)
                put(COL_CACHED_COVER_BYTES, 0L)
                put(COL_LAST_ACCESSED_AT, 0L)
                put(COL_PLAY_COUNT, 0)
                put(COL_AUDIO_PINNED, 0)
            }
        }
        insertOrUpdate(TABLE_TRACKS, COL_TRACK_ID, track.id, values)
    }

    // Reads only the stored hashes. upsertManifestTracks compares them, and upsertTrackLocked uses
    // the result only to tell new rows from existing ones.
    private fun SQLiteDatabase.getTrackRecordLocked(trackId: Long): OfflineTrackRecord? {
        query(
            TABLE_TRACKS,
            arrayOf(COL_AUDIO_HASH, COL_COVER_HASH),
            "$COL_TRACK_ID = ?",
            arrayOf(trackId.toString()),
            null,
            null,
            null,
            "1",
        ).use { cursor ->
            return if (cursor.moveToFirst()) {
                OfflineTrackRecord(
                    audioHash = cursor.getStringOrNull(COL_AUDIO_HASH),
                    coverHash = cursor.getStringOrNull(COL_COVER_HASH),
                )
            } else {
                null
            }
        }
    }

    // Shared by markAudioCached and markCoverCached, which pass the path, status and byte columns
    // for their kind of media.
    private fun updateMediaColumns(
        trackId: Long,
        localPathColumn: String,
        statusColumn: String,
        bytesColumn: String,
        path: String,
        sizeBytes: Long,
    ) {
        val db = dbHelper.writableDatabase
        val values = ContentValues().apply {
            put(localPathColumn, path)
            put(statusColumn, STATUS_READY)
            put(bytesColumn, sizeBytes.coerceAtLeast(0))
            put(COL_LAST_ACCESSED_AT, System.currentTimeMillis())
        }
        db.update(TABLE_TRACKS, values, "$COL_TRACK_ID = ?", arrayOf(trackId.toString()))
    }

    // Returns null when the row has no JSON or it fails to decode. A local path is used only when
    // its status is ready and the file still exists, so a deleted file falls back to remote URLs
    // without any change to the row. Column values override the JSON copy wherever they are
    // non-null, since manifest updates write only columns.
    private fun Cursor.toTrackCard(preferLocalMedia: Boolean): TrackCard? {
        val rawTrackJson = getStringOrNull(COL_TRACK_JSON) ?: return null
        val base = runCatching { trackAdapter.fromJson(rawTrackJson) }.getOrNull() ?: return null
        val localAudioPath = getStringOrNull(COL_LOCAL_AUDIO_PATH)
            ?.takeIf { getStringOrNull(COL_AUDIO_STATUS) == STATUS_READY && File(it).exists() }
        val localCoverPath = getStringOrNull(COL_LOCAL_COVER_PATH)
            ?.takeIf { getStringOrNull(COL_COVER_STATUS) == STATUS_READY && File(it).exists() }
        val remoteStreamUrl = getStringOrNull(COL_REMOTE_STREAM_URL)
            ?: base.remoteStreamUrl.ifBlank { base.streamUrl }
        val remoteCoverUrl = getStringOrNull(COL_REMOTE_COVER_URL) ?: base.remoteCoverUrl
        val effectiveStreamUrl = if (preferLocalMedia && localAudioPath != null) {
            Uri.fromFile(File(localAudioPath)).toString()
        } else {
            remoteStreamUrl
        }
        val effectiveCoverUrl = if (preferLocalMedia && localCoverPath != null) {
            Uri.fromFile(File(localCoverPath)).toString()
        } else {
            remoteCoverUrl
        }
        return base.copy(
            coverUrl = effectiveCoverUrl,
            streamUrl = effectiveStreamUrl,
            remoteCoverUrl = remoteCoverUrl,
            remoteStreamUrl = remoteStreamUrl,
            metadataUpdatedAt = getStringOrNull(COL_UPDATED_AT) ?: base.metadataUpdatedAt,
            audioHash = getStringOrNull(COL_AUDIO_HASH) ?: base.audioHash,
            audioSizeBytes = getLongOrNull(COL_AUDIO_SIZE_BYTES) ?: base.audioSizeBytes,
            audioMimeType = getStringOrNull(COL_AUDIO_MIME_TYPE) ?: base.audioMimeType,
            audioUpdatedAt = getStringOrNull(COL_AUDIO_UPDATED_AT) ?: base.audioUpdatedAt,
            coverHash = getStringOrNull(COL_COVER_HASH) ?: base.coverHash,
            coverUpdatedAt = getStringOrNull(COL_COVER_UPDATED_AT) ?: base.coverUpdatedAt,
            localAudioPath = localAudioPath,
            localCoverPath = localCoverPath,
            isAudioCached = localAudioPath != null,
        )
    }

    // Booleans are stored as 0 or 1, and any value other than 1 reads as false.
    private fun Cursor.toPlaylistCard(trackCount: Int): PlaylistCard {
        return PlaylistCard(
            id = getLong(COL_PLAYLIST_ID),
            title = getString(COL_PLAYLIST_TITLE),
            trackCount = trackCount,
            isPublic = getInt(COL_PLAYLIST_IS_PUBLIC) == 1,
            isOwn = getInt(COL_PLAYLIST_IS_OWN) == 1,
            ownerName = getStringOrNull(COL_PLAYLIST_OWNER_NAME),
            isSaved = getInt(COL_PLAYLIST_IS_SAVED) == 1,
            kind = getStringOrNull(COL_PLAYLIST_KIND),
        )
    }

    // Fresh installs run onCreate, which creates every table at the current version. onUpgrade
    // adds only what older versions lack.
    private class OfflineDbHelper(context: Context) : SQLiteOpenHelper(context, DB_NAME, null, DB_VERSION) {
        override fun onCreate(db: SQLiteDatabase) {
            // Status columns default to none and counters to 0, so rows inserted with partial
            // values, such as from manifests, start with no cached media.
            db.execSQL(
                """
                CREATE TABLE $TABLE_TRACKS (
                    $COL_TRACK_ID INTEGER PRIMARY KEY,
                    $COL_TITLE TEXT,
                    $COL_TITLE_SORT TEXT,
                    $COL_ARTISTS_SORT TEXT,
                    $COL_RELEASE_ID INTEGER,
                    $COL_RELEASE_TITLE TEXT,
                    $COL_RELEASE_YEAR INTEGER,
                    $COL_DURATION_SECONDS INTEGER,
                    $COL_COVER_URL TEXT,
                    $COL_REMOTE_COVER_URL TEXT,
                    $COL_STREAM_URL TEXT,
                    $COL_REMOTE_STREAM_URL TEXT,
                    $COL_TRACK_JSON TEXT,
                    $COL_UPDATED_AT TEXT,
                    $COL_AUDIO_HASH TEXT,
                    $COL_AUDIO_SIZE_BYTES INTEGER,
                    $COL_AUDIO_MIME_TYPE TEXT,
                    $COL_AUDIO_UPDATED_AT TEXT,
                    $COL_COVER_HASH TEXT,
                    $COL_COVER_UPDATED_AT TEXT,
                    $COL_LOCAL_AUDIO_PATH TEXT,
                    $COL_AUDIO_STATUS TEXT NOT NULL DEFAULT '$STATUS_NONE',
                    $COL_LOCAL_COVER_PATH TEXT,
                    $COL_COVER_STATUS TEXT NOT NULL DEFAULT '$STATUS_NONE',
                    $COL_CACHED_AUDIO_BYTES INTEGER NOT NULL DEFAULT 0,
                    $COL_CACHED_COVER_BYTES INTEGER NOT NULL DEFAULT 0,
                    $COL_LAST_ACCESSED_AT INTEGER NOT NULL DEFAULT 0,
                    $COL_PLAY_COUNT INTEGER NOT NULL DEFAULT 0,
                    $COL_AUDIO_PINNED INTEGER NOT NULL DEFAULT 0
                )
                """.trimIndent(),
            )
            // These indexes back the title ordering, the release lookups, and the status and pin
            // filters used for eviction.
            db.execSQL("CREATE INDEX idx_offline_tracks_title ON $TABLE_TRACKS($COL_TITLE_SORT)")
            db.execSQL("CREATE INDEX idx_offline_tracks_release ON $TABLE_TRACKS($COL_RELEASE_ID)")
            db.execSQL("CREATE INDEX idx_offline_tracks_audio_status ON $TABLE_TRACKS($COL_AUDIO_STATUS)")
            db.execSQL("CREATE INDEX idx_offline_tracks_audio_pinned ON $TABLE_TRACKS($COL_AUDIO_PINNED)")

            // Track ids are kept as a JSON text array in a single column. This preserves their
            // order, but SQL cannot query which playlists contain a track.
            db.execSQL(
                """
                CREATE TABLE $TABLE_PLAYLISTS (
                    $COL_PLAYLIST_ID INTEGER PRIMARY KEY,
                    $COL_PLAYLIST_TITLE TEXT NOT NULL,
                    $COL_PLAYLIST_DESCRIPTION TEXT,
                    $COL_PLAYLIST_UPDATED_AT TEXT,
                    $COL_PLAYLIST_IS_OWN INTEGER NOT NULL DEFAULT 0,
                    $COL_PLAYLIST_OWNER_NAME TEXT,
                    $COL_PLAYLIST_IS_PUBLIC INTEGER NOT NULL DEFAULT 0,
                    $COL_PLAYLIST_IS_SAVED INTEGER NOT NULL DEFAULT 0,
                    $COL_PLAYLIST_KIND TEXT,
                    $COL_PLAYLIST_TRACK_IDS TEXT NOT NULL DEFAULT '[]'
                )
                """.trimIndent(),
            )

            db.execSQL(
                """
                CREATE TABLE $TABLE_LIKES (
                    $COL_LIKE_TRACK_ID INTEGER PRIMARY KEY
                )
                """.trimIndent(),
            )
            createDownloadQueueTable(db)
        }

        /**
         * Steps apply cumulatively: a version 1 database gets the pin column first and then the
         * queue table.
         */
        override fun onUpgrade(db: SQLiteDatabase, oldVersion: Int, newVersion: Int) {
            if (oldVersion < 2) {
                // The NOT NULL column needs its default so that existing rows receive 0.
                db.execSQL("ALTER TABLE $TABLE_TRACKS ADD COLUMN $COL_AUDIO_PINNED INTEGER NOT NULL DEFAULT 0")
                db.execSQL("CREATE INDEX IF NOT EXISTS idx_offline_tracks_audio_pinned ON $TABLE_TRACKS($COL_AUDIO_PINNED)")
            }
            if (oldVersion < 3) {
                createDownloadQueueTable(db)
            }
        }

        /**
         * IF NOT EXISTS lets onCreate and onUpgrade share this step. The enqueue and update times
         * are epoch milliseconds.
         */
        private fun createDownloadQueueTable(db: SQLiteDatabase) {
            db.execSQL(
                """
                CREATE TABLE IF NOT EXISTS $TABLE_DOWNLOAD_QUEUE (
                    $COL_DOWNLOAD_TRACK_ID INTEGER PRIMARY KEY,
                    $COL_DOWNLOAD_STATUS TEXT NOT NULL,
                    $COL_DOWNLOAD_ERROR TEXT,
                    $COL_DOWNLOAD_ENQUEUED_AT INTEGER NOT NULL,
                    $COL_DOWNLOAD_UPDATED_AT INTEGER NOT NULL
                )
                """.trimIndent(),
            )
            db.execSQL("CREATE INDEX IF NOT EXISTS idx_offline_download_status ON $TABLE_DOWNLOAD_QUEUE($COL_DOWNLOAD_STATUS)")
        }
    }

    private companion object {
        /**
         * Changing the file name opens a different, empty database.
         */
        const val DB_NAME = "furumi_offline.db"
        /**
         * Raise this together with a matching onUpgrade step whenever the schema changes.
         */
        const val DB_VERSION = 3

        const val TABLE_TRACKS = "offline_tracks"
        const val TABLE_PLAYLISTS = "offline_playlists"
        const val TABLE_LIKES = "offline_likes"
        const val TABLE_DOWNLOAD_QUEUE = "offline_download_queue"

        const val COL_TRACK_ID = "track_id"
        const val COL_TITLE = "title"
        const val COL_TITLE_SORT = "title_sort"
        const val COL_ARTISTS_SORT = "artists_sort"
        const val COL_RELEASE_ID = "release_id"
        const val COL_RELEASE_TITLE = "release_title"
        const val COL_RELEASE_YEAR = "release_year"
        const val COL_DURATION_SECONDS = "duration_seconds"
        const val COL_COVER_URL = "cover_url"
        const val COL_REMOTE_COVER_URL = "remote_cover_url"
        const val COL_STREAM_URL = "stream_url"
        const val COL_REMOTE_STREAM_URL = "remote_stream_url"
        const val COL_TRACK_JSON = "track_json"
        const val COL_UPDATED_AT = "updated_at"
        const val COL_AUDIO_HASH = "audio_hash"
        const val COL_AUDIO_SIZE_BYTES = "audio_size_bytes"
        const val COL_AUDIO_MIME_TYPE = "audio_mime_type"
        const val COL_AUDIO_UPDATED_AT = "audio_updated_at"
        const val COL_COVER_HASH = "cover_hash"
        const val COL_COVER_UPDATED_AT = "cover_updated_at"
        const val COL_LOCAL_AUDIO_PATH = "local_audio_path"
        const val COL_AUDIO_STATUS = "audio_status"
        const val COL_LOCAL_COVER_PATH = "local_cover_path"
        const val COL_COVER_STATUS = "cover_status"
        const val COL_CACHED_AUDIO_BYTES = "cached_audio_bytes"
        const val COL_CACHED_COVER_BYTES = "cached_cover_bytes"
        const val COL_LAST_ACCESSED_AT = "last_accessed_at"
        const val COL_PLAY_COUNT = "play_count"
        const val COL_AUDIO_PINNED = "audio_pinned"

        /**
         * Some column names repeat across tables, such as track_id, title and updated_at. Each
         * constant is used only with its own table.
         */
        const val COL_PLAYLIST_ID = "playlist_id"
        const val COL_PLAYLIST_TITLE = "title"
        const val COL_PLAYLIST_DESCRIPTION = "description"
        const val COL_PLAYLIST_UPDATED_AT = "updated_at"
        const val COL_PLAYLIST_IS_OWN = "is_own"
        const val COL_PLAYLIST_OWNER_NAME = "owner_name"
        const val COL_PLAYLIST_IS_PUBLIC = "is_public"
        const val COL_PLAYLIST_IS_SAVED = "is_saved"
        const val COL_PLAYLIST_KIND = "kind"
        const val COL_PLAYLIST_TRACK_IDS = "track_ids_json"

        const val COL_LIKE_TRACK_ID = "track_id"

        const val COL_DOWNLOAD_TRACK_ID = "track_id"
        const val COL_DOWNLOAD_STATUS = "status"
        const val COL_DOWNLOAD_ERROR = "error"
        const val COL_DOWNLOAD_ENQUEUED_AT = "enqueued_at"
        const val COL_DOWNLOAD_UPDATED_AT = "updated_at"

        /**
         * None, ready and stale apply to the audio and cover status columns, while pending,
         * running and failed apply to the download queue.
         */
        const val STATUS_NONE = "none"
        const val STATUS_READY = "ready"
        const val STATUS_STALE = "stale"
        const val STATUS_PENDING = "pending"
        const val STATUS_RUNNING = "running"
        const val STATUS_FAILED = "failed"
    }
}
