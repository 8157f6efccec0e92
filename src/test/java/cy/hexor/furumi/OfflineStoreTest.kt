/*
 * Calls the local stores directly, without the view model, and uses the server only for one
 * download. It covers artist paging, search and detail built from stored tracks, the download
 * queue's state changes, and the storage limit with eviction. The stores keep their data under the
 * Robolectric application's files and settings, and each test builds only the stores it needs.
 * Thread.sleep steps keep timestamps apart where order matters.
 */
package cy.hexor.furumi

import cy.hexor.furumi.data.local.OfflineDownloadQueueStore
import cy.hexor.furumi.data.local.OfflineLibraryStore
import cy.hexor.furumi.data.local.OfflineMediaStore
import cy.hexor.furumi.data.local.OfflineSettingsStorage
import cy.hexor.furumi.di.StorageModule
import cy.hexor.furumi.domain.model.ArtistRef
import cy.hexor.furumi.domain.model.TrackCard
import java.io.File
import kotlinx.coroutines.runBlocking
import okhttp3.OkHttpClient
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.RuntimeEnvironment

/** Rules of the local library (data/local): artist queries, the download queue, the storage limit and eviction. */
class OfflineStoreTest : AppTest() {
    private val app get() = RuntimeEnvironment.getApplication()
    private val store by lazy { OfflineLibraryStore(app, StorageModule.provideMoshi()) }

    /**
     * Builds a minimal TrackCard. name defaults to the artist's name, so passing only name gives a
     * track whose artist has no id.
     */
    private fun track(id: Long, title: String = "T$id", artist: ArtistRef? = null, name: String? = artist?.name,
                      release: Long? = null, releaseTitle: String? = null, url: String = "") =
        TrackCard(id, title, null, null, 5, listOfNotNull(name), listOfNotNull(artist), releaseId = release,
            releaseTitle = releaseTitle, coverUrl = null, streamUrl = url)

    @Test
    fun artistsArePagedSearchedAndDetailedFromTheLocalCopy() {
        val zed = ArtistRef(1, "Zed")
        store.upsertTracks(listOf(
            track(1, "Alpha Song", zed, release = 10, releaseTitle = "Rel A"),
            track(2, "Beta", ArtistRef(2, "amy"), release = 11, releaseTitle = "Second"),
            track(3, "Gamma", name = "Bob", releaseTitle = "Loose"),
            track(4, "Delta", zed, release = 12, releaseTitle = "Rel B"),
        ))
        // Bob has a name but no ArtistRef, so the store gives him the negated hash of his name as
        // his id.
        val bobId = -"Bob".hashCode().toLong()
        // Worked: the three artists in case-insensitive name order are amy, Bob, Zed. A page of
        // two holds the first two and reports page 1, a total of 3, and more to come.
        val first = store.getArtists(0, 2)
        assertEquals(listOf("amy", "Bob"), first.items.map { it.name })
        assertEquals(listOf(1, 3L, true, bobId), listOf(first.page, first.total, first.hasMore, first.items[1].id))
        val last = store.getArtists(2, 2)
        // Page 2 holds Zed alone, with two releases and two tracks, and nothing after him.
        assertEquals(listOf("Zed" to 2, false to 2), listOf(last.items.single().name to last.items.single().releaseCount, last.hasMore to last.items.single().trackCount))

        // The query is trimmed and compared case-insensitively. An artist-name match returns that
        // artist's tracks, plus the artist with a track count of 2.
        val byArtist = store.search(" ZED ", 10)
        assertEquals(listOf(1L, 4L), byArtist.tracks.map { it.id }.sorted())
        assertEquals(listOf(1L to 2), byArtist.artistMatches.map { it.id to it.trackCount })
        // Release titles match too, also case-insensitively.
        assertEquals(listOf(4L), store.search("rel b", 10).tracks.map { it.id })
        assertEquals(listOf(2L), store.search("second", 10).tracks.map { it.id })
        // A query of only spaces finds no tracks.
        assertTrue(store.search("  ", 10).tracks.isEmpty())

        val detail = store.getArtistDetail(1)!!
        assertEquals("Zed", detail.artist.name)
        assertEquals(listOf("Alpha Song", "Delta"), detail.topTracks.map { it.title })
        assertEquals(setOf("Rel A", "Rel B"), detail.releases.map { it.title }.toSet())
        // The derived id finds Bob's detail; an unknown id gives null.
        assertEquals(listOf("Gamma"), store.getArtistDetail(bobId)!!.topTracks.map { it.title })
        assertNull(store.getArtistDetail(99))
    }

    @Test
    fun downloadQueueKeepsOrderResumesRunningWorkAndRecordsFailures() {
        val queue = OfflineDownloadQueueStore(store)
        val (a, b) = track(1) to track(2)
        // The same track passed twice is queued once.
        queue.enqueueDownloads(listOf(a, a))
        // The short sleep gives b a later queue time, so the order between a and b is fixed.
        Thread.sleep(3)
        queue.enqueueDownloads(listOf(b))
        assertEquals(setOf(1L, 2L), queue.state.value.activeTrackIds)
        queue.markRunning(1)
        // A track marked running is handed out again, so an interrupted download is resumed first.
        assertEquals(1L, queue.nextPendingDownloadTrack()?.id)
        queue.markFailed(1, "HTTP 500")
        // Failed tracks are skipped, so the next pending track is b.
        assertEquals(2L, queue.nextPendingDownloadTrack()?.id)
        queue.markCompleted(2)
        val failed = queue.state.value
        // After one failure and one completion, nothing is active or downloading; the failure and
        // its message remain.
        assertEquals(listOf(emptySet<Long>(), setOf(1L), "HTTP 500", false), listOf(failed.activeTrackIds, failed.failedTrackIds, failed.lastError, failed.isDownloading))
        assertNull(queue.nextPendingDownloadTrack())
        queue.enqueueDownloads(listOf(a))
        // Enqueuing a failed track again clears its failure and the last error.
        assertEquals(listOf(setOf(1L), emptySet<Long>(), null), queue.state.value.let { listOf(it.activeTrackIds, it.failedTrackIds, it.lastError) })
    }

    @Test
    fun storageLimitIsClampedAndEvictsTheLeastRecentlyUsedUnpinnedAudio() {
        val settings = OfflineSettingsStorage(app)
        // The default limit is 2 GiB (2 shl 30).
        assertEquals(2L shl 30, settings.state.value.settings.storageLimitBytes)
        settings.setStorageLimitBytes(1)
        // 1 byte is raised to the 256 MiB minimum, and the value persists, since a fresh settings
        // store reads it back.
        assertEquals(256L shl 20, OfflineSettingsStorage(app).state.value.settings.storageLimitBytes)

        // Recorded sizes 150 MiB (pinned, used longest ago), 60 MiB, then 50 MiB; the files stand in for them.
        val dir = File(app.filesDir, "offline/audio").apply { mkdirs() }
        store.upsertTracks((1L..3L).map { track(it) })
        listOf(150L, 60L, 50L).forEachIndexed { i, mib ->
            store.markAudioCached(i + 1L, File(dir, "${i + 1}.wav").apply { writeText("x") }.path, mib shl 20)
            // The sleep keeps last-used times apart, so track 1 is the oldest and track 3 the
            // newest.
            Thread.sleep(3)
        }
        store.markAudioPinned(1, true)
        val media = OfflineMediaStore(app, OkHttpClient(), store, settings)
        // Worked: 150 + 60 + 50 = 260 MiB already exceeds the 256 MiB limit. Caching track 4
        // evicts track 2, the oldest unpinned track, because track 1 is pinned; this leaves 200
        // MiB plus the new file.
        runBlocking { media.cacheTrackMedia(track(4, url = "${server.baseUrl}/media/tracks/1.wav")) }
        assertEquals(listOf(true, false, true, true), (1L..4L).map { store.getTrack(it)!!.isAudioCached })
        assertFalse(File(dir, "2.wav").exists())
        assertEquals(3, settings.state.value.cachedTrackCount)
        assertTrue(settings.state.value.storageUsedBytes in (200L shl 20)..(256L shl 20))
        // A manual download must fit beside the audio that cannot be evicted: 150 + 120 MiB > 256 MiB.
        val tooBig = runCatching { runBlocking { media.validateManualDownloadSize(listOf(track(5).copy(audioSizeBytes = 120L shl 20))) } }
        assertEquals("Not enough offline storage limit for this download", tooBig.exceptionOrNull()?.message)
    }
}
