/*
 * Downloads track audio and cover images into an "offline" folder under the app's files directory,
 * and keeps the library records and storage statistics in step with what is on disk. The public
 * entry points switch to the IO dispatcher and lead into cacheTrackMediaBlocking. That method
 * upserts the track, prunes stale files, fetches missing audio and cover through OkHttp, and then
 * trims storage. Manual downloads pin their audio and are checked against the storage limit twice:
 * once before downloading, by estimate, and once after, by actual usage. Caching after listening
 * is neither pinned nor checked in advance.
 */
package cy.hexor.furumi.data.local

import android.content.Context
import cy.hexor.furumi.domain.model.TrackCard
import dagger.hilt.android.qualifiers.ApplicationContext
import java.io.File
import java.io.IOException
import javax.inject.Inject
import javax.inject.Singleton
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import okhttp3.OkHttpClient
import okhttp3.Request

@Singleton
class OfflineMediaStore @Inject constructor(
    @ApplicationContext context: Context,
    private val okHttpClient: OkHttpClient,
    private val libraryStore: OfflineLibraryStore,
    private val settingsStorage: OfflineSettingsStorage,
) {
    private val rootDir: File = File(context.filesDir, "offline")
    private val audioDir: File = File(rootDir, "audio")
    private val coversDir: File = File(rootDir, "covers")

    /**
     * When saving listened tracks is off, only the access mark and the stats are updated and
     * nothing is downloaded. A track that the library cannot find is skipped silently.
     */
    suspend fun cacheTrackAfterListening(trackId: Long) = withContext(Dispatchers.IO) {
        val settings = settingsStorage.state.value.settings
        if (!settings.saveListenedTracksEnabled) {
            libraryStore.markTrackAccessed(trackId)
            publishStorageStats()
            return@withContext
        }

        val track = libraryStore.getTrack(trackId, false) ?: return@withContext
        cacheTrackMedia(track)
    }

    suspend fun cacheTrackMedia(track: TrackCard) = withContext(Dispatchers.IO) {
        cacheTrackMediaBlocking(track, pinAudio = false, requireAudio = false)
    }

    suspend fun downloadTrackForOffline(track: TrackCard) = withContext(Dispatchers.IO) {
        ensureManualDownloadsCanFit(listOf(track))
        cacheTrackMediaBlocking(track, pinAudio = true, requireAudio = true)
    }

    /**
     * Duplicate ids are dropped and the first occurrence is kept, so ids [5, 7, 5] download 5 and
     * 7 once each, and the size estimate does not count 5 twice. Tracks download one after
     * another, so an exception on one leaves the earlier tracks saved and the later ones not
     * attempted.
     */
    suspend fun downloadTracksForOffline(tracks: List<TrackCard>) = withContext(Dispatchers.IO) {
        val seen = mutableSetOf<Long>()
        val uniqueTracks = tracks.filter { track -> seen.add(track.id) }
        ensureManualDownloadsCanFit(uniqueTracks)
        uniqueTracks.forEach { track ->
            cacheTrackMediaBlocking(track, pinAudio = true, requireAudio = true)
        }
    }

    /**
     * Runs only the up-front estimate, which throws IOException if the tracks will not fit.
     * Nothing is downloaded.
     */
    suspend fun validateManualDownloadSize(tracks: List<TrackCard>) = withContext(Dispatchers.IO) {
        ensureManualDownloadsCanFit(tracks.distinctBy(TrackCard::id))
    }

    private suspend fun cacheTrackMediaBlocking(track: TrackCard, pinAudio: Boolean, requireAudio: Boolean) {
        libraryStore.upsertTracks(listOf(track))
        libraryStore.markTrackAccessed(track.id)
        pruneStaleMedia()

        // The stored record is read after the upsert because it carries the local paths. If the
        // lookup returns null, the passed track is used instead.
        val storedTrack = libraryStore.getTrack(track.id, false) ?: track
        // Audio counts as cached only if a path is recorded and that file still exists. A stale
        // path causes a fresh download.
        val alreadyCachedAudio = storedTrack.localAudioPath?.isNotBlank() == true &&
            File(storedTrack.localAudioPath).exists()
        val audioReady = alreadyCachedAudio || downloadAudio(storedTrack)
        if (requireAudio && !audioReady) {
            throw IOException("Track has no downloadable audio source")
        }
        if (pinAudio && audioReady) {
            libraryStore.markAudioPinned(storedTrack.id, true)
        }

        val coverAlreadyCached = storedTrack.localCoverPath?.isNotBlank() == true &&
            File(storedTrack.localCoverPath).exists()
        if (!coverAlreadyCached && !storedTrack.remoteCoverUrl.isNullOrBlank()) {
            downloadCover(storedTrack)
        }

        enforceStorageLimit()
        if (pinAudio) {
            // canRemoveAudio is false when the audio already existed before this call. This keeps
            // the over-limit rollback from deleting a file that this call did not download.
            enforceManualStorageLimit(storedTrack.id, canRemoveAudio = !alreadyCachedAudio)
        }
        publishStorageStats()
    }

    suspend fun clearCachedMedia() = withContext(Dispatchers.IO) {
        rootDir.deleteRecursively()
        libraryStore.clearCachedMedia()
        publishStorageStats()
    }

    suspend fun pruneStaleMedia() = withContext(Dispatchers.IO) {
        // The record is marked removed whatever File.delete returns, so a file that is already
        // missing still clears its entry.
        libraryStore.staleMediaPaths().forEach { stale ->
            File(stale.path).delete()
            if (stale.isAudio) {
                libraryStore.markAudioRemoved(stale.trackId)
            } else {
                libraryStore.markCoverRemoved(stale.trackId)
            }
        }
    }

    fun publishStorageStats() {
        val stats = libraryStore.storageStats()
        settingsStorage.setStorageStats(stats.usedBytes, stats.cachedTrackCount)
    }

    private fun downloadAudio(track: TrackCard): Boolean {
        // The blank checks fall through from remoteStreamUrl to streamUrl. If both are blank it
        // returns false, which makes a manual download throw.
        val url = track.remoteStreamUrl.takeIf(String::isNotBlank) ?: track.streamUrl.takeIf(String::isNotBlank) ?: return false
        val extension = extensionForMime(track.audioMimeType)
            ?: extensionFromUrl(url)
            ?: "audio"
        // The filename is the id plus audioHash, else audioUpdatedAt, else "audio". For example,
        // track 42 with hash "ab" and MIME type audio/flac gives "42-ab.flac".
        val file = File(audioDir, "${track.id}-${track.audioHash ?: track.audioUpdatedAt ?: "audio"}.$extension")
        val size = downloadToFile(url, file)
        libraryStore.markAudioCached(track.id, file.absolutePath, size)
        return true
    }

    private fun downloadCover(track: TrackCard) {
        // Elvis falls through only on null, so a blank remoteCoverUrl stops at the next line
        // without trying coverUrl.
        val url = track.remoteCoverUrl ?: track.coverUrl ?: return
        if (url.isBlank()) return
        val extension = extensionFromUrl(url) ?: "jpg"
        val file = File(coversDir, "${track.id}-${track.coverHash ?: track.coverUpdatedAt ?: "cover"}.$extension")
        val size = downloadToFile(url, file)
        libraryStore.markCoverCached(track.id, file.absolutePath, size)
    }

    // Writes to a temporary file first, then moves it into place.
    private fun downloadToFile(url: String, target: File): Long {
        target.parentFile?.mkdirs()
        // A failed or interrupted transfer leaves only the .tmp file behind, never a partial
        // target. The delete below clears any such leftover before writing again.
        val temp = File(target.parentFile, "${target.name}.tmp")
        temp.delete()

        val request = Request.Builder().url(url).build()
        okHttpClient.newCall(request).execute().use { response ->
            if (!response.isSuccessful) {
                throw IOException("Offline download failed with HTTP ${response.code}")
            }
            val body = response.body ?: throw IOException("Offline download response is empty")
            temp.outputStream().use { output ->
                body.byteStream().use { input ->
                    input.copyTo(output)
                }
            }
        }

        // If the rename fails, the copy with overwrite still puts the bytes in place.
        if (!temp.renameTo(target)) {
            temp.copyTo(target, overwrite = true)
            temp.delete()
        }
        // The size returned is the real size on disk, and the caller records it.
        return target.length()
    }

    /**
     * Audio entries are evicted in the order the library returns them. A running total is
     * subtracted instead of querying the library again. With a limit of 100, usage of 130 and
     * entries of 20 and 15, usage goes to 110, then to 95, and eviction stops. Covers are not
     * evicted here.
     */
    private fun enforceStorageLimit() {
        val limit = settingsStorage.state.value.settings.storageLimitBytes
        var used = libraryStore.storageStats().usedBytes
        if (used <= limit) return

        libraryStore.cachedAudioEntriesForEviction().forEach { entry ->
            if (used <= limit) return
            File(entry.path).delete()
            libraryStore.markAudioRemoved(entry.trackId)
            used -= entry.sizeBytes
        }
    }

    private fun ensureManualDownloadsCanFit(tracks: List<TrackCard>) {
        val limit = settingsStorage.state.value.settings.storageLimitBytes
        val stats = libraryStore.storageStats()
        val cleanableBytes = libraryStore.cachedAudioEntriesForEviction().sumOf { it.sizeBytes }
        // Protected usage is the space that eviction cannot free. With a limit of 500, usage of
        // 400 and 300 bytes evictable, protected usage is 100. New tracks of 250 and 200 then give
        // 550, which is over 500, so it throws. A track with no known size adds 0, so if every
        // size is unknown the check passes.
        val protectedUsedBytes = (stats.usedBytes - cleanableBytes).coerceAtLeast(0L)
        val estimatedNeededBytes = tracks.sumOf { requestedTrack ->
            val storedTrack = libraryStore.getTrack(requestedTrack.id, false)
            if (storedTrack?.isAudioCached == true) {
                0L
            } else {
                requestedTrack.audioSizeBytes ?: storedTrack?.audioSizeBytes ?: 0L
            }
        }
        if (estimatedNeededBytes > 0L && protectedUsedBytes + estimatedNeededBytes > limit) {
            throw IOException("Not enough offline storage limit for this download")
        }
    }

    /**
     * If usage is still over the limit after normal eviction, this track's newly written audio is
     * deleted and an IOException is thrown. The cover stays on disk.
     */
    private fun enforceManualStorageLimit(trackId: Long, canRemoveAudio: Boolean) {
        val limit = settingsStorage.state.value.settings.storageLimitBytes
        enforceStorageLimit()
        if (libraryStore.storageStats().usedBytes <= limit) return

        if (canRemoveAudio) {
            libraryStore.getTrack(trackId, false)?.localAudioPath?.let { path ->
                File(path).delete()
            }
            libraryStore.markAudioRemoved(trackId)
        }
        throw IOException("Not enough offline storage limit for this download")
    }

    private fun extensionForMime(mimeType: String?): String? {
        return when (mimeType?.lowercase()) {
            "audio/flac" -> "flac"
            "audio/mpeg", "audio/mp3" -> "mp3"
            "audio/ogg", "audio/opus" -> "ogg"
            "audio/aac", "audio/mp4" -> "m4a"
            "audio/wav", "audio/x-wav" -> "wav"
            else -> null
        }
    }

    private fun extensionFromUrl(url: String): String? {
        // Drops the query and fragment, then takes the text after the last dot of the last path
        // segment. For example, ".../song.MP3?x=1" gives "mp3". Anything that is not 2 to 5
        // letters or digits gives null.
        val path = url.substringBefore('?').substringBefore('#').substringAfterLast('/', "")
        val extension = path.substringAfterLast('.', "")
        return extension.takeIf { it.length in 2..5 && it.all(Char::isLetterOrDigit) }?.lowercase()
    }
}
