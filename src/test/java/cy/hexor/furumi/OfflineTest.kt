/*
 * Tests offline mode end to end against StubServer: switching offline on and off, stopping and
 * restarting the server, saving listened tracks, syncing, and downloading through the job service.
 * Most tests act through the view model and wait on its offline state; some call playerRepository
 * directly to check results without the UI. revive brings a stopped server back on the same port
 * with its sessions, so the app's tokens keep working. The shadow named in Config keeps the
 * notification the download job posts.
 */
package cy.hexor.furumi

import android.app.Notification
import android.app.job.JobParameters
import android.app.job.JobScheduler
import android.app.job.JobService
import android.os.Bundle
import android.os.PersistableBundle
import cy.hexor.furumi.data.local.OfflineDownloadJobScheduler.Companion.OFFLINE_DOWNLOAD_JOB_ID
import cy.hexor.furumi.offline.OfflineDownloadJobService
import cy.hexor.furumi.stub.StubServer
import cy.hexor.furumi.ui.player.PlayerViewModel
import java.io.File
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.robolectric.shadow.api.Shadow
import org.robolectric.shadows.ShadowJobService

/** Jobs 25-31: offline mode, fallback, save-listened and its limit, sync, clear, downloads and the download job. */
@Config(shadows = [OfflineTest.NotificationJobService::class])
class OfflineTest : AppTest() {
    private val app get() = RuntimeEnvironment.getApplication()
    private val PlayerViewModel.s get() = uiState.value
    /**
     * Lists the file names in the audio cache folder; the tests read the track id from each name,
     * before the '-'.
     */
    private fun audioFiles() = File(app.filesDir, "offline/audio").listFiles().orEmpty().map { it.name }

    /**
     * A lastSyncedAtMs above zero means a sync has finished at least once, and a false isSyncing
     * means none is running now.
     */
    private fun synced(vm: PlayerViewModel) = await("offline library synced") {
        vm.s.offlineState.lastSyncedAtMs > 0 && !vm.s.offlineState.isSyncing
    }

    @Test
    fun offlineModeServesTheLocalLibraryRefusesWritesAndShowsTheBadge() {
        val vm = player()
        // Artists loaded from the server carry image URLs and local copies have none, which tells
        // the two sources apart below.
        await("online artists") { vm.s.globalArtists.isNotEmpty() }
        vm.setOfflineModeEnabled(true)
        // Enabling offline mode runs a sync, which synced waits for.
        synced(vm)
        assertTrue(vm.s.offlineState.isOfflineActive)
        vm.retryGlobalArtists()
        await("artists from the local copy") { vm.s.globalArtists.size == 6 && vm.s.globalArtists.all { it.imageUrl == null } }
        await("synced likes") { vm.s.likedTrackIds == setOf(1L, 5L, 9L) }
        vm.toggleLike(7)
        // Writes are refused offline, so the like does not stay.
        await("like refused and undone") { 7L !in vm.s.likedTrackIds }
        vm.createPlaylist("Offline list", null) {}
        await("create refused") { vm.s.playlistCreateError != null }
        // The server's likes and playlists are unchanged.
        assertEquals(setOf(1L, 5L, 9L), server.likes[1L])
        assertTrue(server.playlists.values.none { it.title == "Offline list" })

        vm.setOfflineModeEnabled(false)
        // Leaving offline mode takes effect at once, before any reload.
        assertFalse(vm.s.offlineState.isOfflineActive)
        vm.retryGlobalArtists()
        await("artists from the server") { vm.s.globalArtists.size == 6 && vm.s.globalArtists.all { it.imageUrl != null } }
    }

    @Test
    fun unreachableServerFallsBackToTheLocalCopyAndBack() {
        val vm = player()
        // The sync fills the local copy before the server goes down.
        vm.syncOfflineLibrary()
        synced(vm)
        val port = server.port
        server.stop()
        vm.retryGlobalArtists()
        // With the server stopped, the load falls back to the local copy and no error is shown.
        await("artists from the local copy") { vm.s.offlineState.isUsingNetworkFallback && vm.s.globalArtists.all { it.imageUrl == null } }
        assertTrue(vm.s.offlineState.isOfflineActive)
        assertEquals(6 to null, vm.s.globalArtists.size to vm.s.globalArtistsError)
        server = revive(server, port)
        vm.retryGlobalArtists()
        await("online again") { !vm.s.offlineState.isOfflineActive && vm.s.globalArtists.all { it.imageUrl != null } }
    }

    @Test
    fun savedListenedTrackIsCachedAndTheLimitIsClamped() {
        val vm = player()
        assertEquals(2L shl 30, vm.s.offlineState.settings.storageLimitBytes)
        // 100 MiB is below the 256 MiB minimum and is raised to it.
        vm.setOfflineStorageLimit(100L shl 20)
        assertEquals(256L shl 20, vm.s.offlineState.settings.storageLimitBytes)
        vm.setSaveListenedTracksEnabled(true)
        synced(vm)
        await("artists") { vm.s.globalArtists.isNotEmpty() }
        vm.openArtist(vm.s.globalArtists.first { it.id == 1L })
        await("artist tracks") { vm.s.artistDetail?.topTracks.orEmpty().size > 1 }
        val tracks = vm.s.artistDetail!!.topTracks
        vm.playTrack(tracks[0], tracks)
        // Waits for playback to advance before switching, so the first track has been listened to;
        // the switch then caches it.
        await("playing") { vm.s.playback.positionMs > 0 }
        vm.playTrack(tracks[1], tracks)
        await("listened track cached") { vm.s.offlineState.cachedTrackCount == 1 }
        // The single cached file belongs to the first track, named with its id followed by '-'.
        assertTrue(audioFiles().single().startsWith("${tracks[0].id}-"))
    }

    @Test
    fun syncFillsTheLocalLibraryFromManifestAndTracksByIds() = runBlocking {
        val vm = player()
        vm.syncOfflineLibrary()
        synced(vm)
        val repo = vm.playerRepository
        repo.setOfflineModeEnabled(true)
        // Offline, these answers come from the local copy the sync filled.
        assertEquals(listOf("Morning Mix", "Road Trip", "Late Night"), repo.getPlaylists().getOrThrow().map { it.title })
        assertEquals(setOf(1L, 5L, 9L), repo.getLikedTrackIds().getOrThrow())
        val track = repo.search("last train", 5).getOrThrow().tracks.single()
        assertEquals(listOf("The Night Owls"), track.artists)
        // Tracks fetched by id carry audio metadata: MIME type, hash and size.
        assertEquals("audio/wav", track.audioMimeType)
        assertTrue(track.audioHash != null && track.audioSizeBytes!! > 0)
        // "Paper Boats" is not in the local copy, so the offline search finds nothing.
        assertTrue(repo.search("paper boats", 5).getOrThrow().tracks.isEmpty())
    }

    @Test
    fun downloadQueuesTracksAndSchedulesTheJob() {
        val vm = player()
        val ids = openPlaylistAndDownload(vm)
        // Both the tracks and the playlist they came from show as downloading.
        await("playlist queued") { vm.s.offlineDownloadingTrackIds == ids && vm.s.offlineDownloadingPlaylistIds == setOf(1L) }
        val scheduler = app.getSystemService(JobScheduler::class.java)
        // Queuing schedules one job under a fixed id that runs OfflineDownloadJobService.
        val job = scheduler.getPendingJob(OFFLINE_DOWNLOAD_JOB_ID)!!
        assertEquals(OfflineDownloadJobService::class.java.name, job.service.className)

        vm.loadPlaylists()
        await("playlists") { vm.s.playlists.any { it.id == 2L } && !vm.s.isPlaylistsLoading }
        vm.openPlaylist(vm.s.playlists.first { it.id == 2L })
        await("second playlist") { vm.s.playlistDetail?.playlist?.id == 2L }
        val single = vm.s.playlistDetail!!.tracks.first()
        vm.downloadTrackForOffline(single)
        await("track queued") { vm.s.offlineDownloadingTrackIds == ids + single.id }
        // Queuing another track still leaves a single pending job, under the same id.
        assertEquals(listOf(OFFLINE_DOWNLOAD_JOB_ID), scheduler.allPendingJobs.map { it.id })
    }

    /** Opens "Morning Mix" and queues it for download; returns its track ids. */
    private fun openPlaylistAndDownload(vm: PlayerViewModel): Set<Long> {
        vm.loadPlaylists()
        await("playlists") { vm.s.playlists.any { it.id == 1L } && !vm.s.isPlaylistsLoading }
        vm.openPlaylist(vm.s.playlists.first { it.id == 1L })
        await("playlist open") { vm.s.playlistDetail?.tracks?.size == 4 }
        vm.downloadPlaylistForOffline()
        // The ids are read after queuing, from the detail that is still open.
        return vm.s.playlistDetail!!.tracks.map { it.id }.toSet()
    }

    /** Runs the download job as the system would, with a user-initiated job's parameters. */
    private fun runDownloadJob(vm: PlayerViewModel, ids: Set<Long>): OfflineDownloadJobService {
        await("queued") { vm.s.offlineDownloadingTrackIds == ids }
        val service = Robolectric.buildService(OfflineDownloadJobService::class.java).create().get()
        val params = JobParameters(null, null, OFFLINE_DOWNLOAD_JOB_ID, PersistableBundle(), Bundle(), null, 0, false, false, true, null, null, null)
        // onStartJob returning true means the job keeps working after the call; the wait below
        // ends once every id is downloaded and none is pending.
        assertTrue(service.onStartJob(params))
        await("downloaded", 20_000) { vm.s.offlineDownloadedTrackIds.containsAll(ids) && vm.s.offlineDownloadingTrackIds.isEmpty() }
        return service
    }

    @Test
    fun downloadJobFetchesTheQueueAndItsNotificationOpensMainActivity() {
        val vm = player()
        val ids = openPlaylistAndDownload(vm)
        val service = runDownloadJob(vm, ids)
        // The shadow records the job's finish state and the notification it posted.
        val shadow = Shadow.extract<NotificationJobService>(service)
        await("job finished") { shadow.isJobFinished }
        // The job finished without asking for a reschedule.
        assertFalse(shadow.isRescheduleNeeded)
        // There is one audio file per queued track, named by its id.
        assertEquals(ids, audioFiles().map { it.substringBefore('-').toLong() }.toSet())
        await("stats") { vm.s.offlineState.cachedTrackCount == 4 }
        // The notification's content intent opens MainActivity.
        val intent = shadowOf(shadow.notification!!.contentIntent).savedIntent
        assertEquals(MainActivity::class.java.name, intent.component!!.className)
    }

    @Test
    fun clearCacheRemovesTheDownloadedFiles() {
        val vm = player()
        runDownloadJob(vm, openPlaylistAndDownload(vm))
        await("stats") { vm.s.offlineState.cachedTrackCount == 4 }
        vm.clearOfflineCache()
        // Both the track count and the used bytes reach zero.
        await("cache cleared") { vm.s.offlineState.cachedTrackCount == 0 && vm.s.offlineState.storageUsedBytes == 0L }
        assertTrue(audioFiles().isEmpty())
    }

    @Test
    fun fallbackServesOnlyLocalCopiesAndClearsWhenTheServerAnswers() = runBlocking {
        val repo = player().playerRepository
        assertTrue(repo.syncOfflineLibrary().isSuccess)
        val port = server.port
        server.stop()
        // Calls with no local copy fail while the server is down, and they do not switch on the
        // fallback flag.
        assertTrue(repo.getListeningHistory().isFailure && repo.getReleaseDetail(6).isFailure)
        assertFalse(repo.offlineState.value.isUsingNetworkFallback)
        // The artist detail comes from the local copy, with empty stream URLs; the fallback flag
        // and an error are now set.
        val tracks = repo.getArtistDetail(1).getOrThrow().topTracks
        assertTrue(tracks.isNotEmpty() && tracks.all { it.streamUrl.isEmpty() })
        assertTrue(repo.offlineState.value.isUsingNetworkFallback && repo.offlineState.value.lastError != null)
        // Turning offline mode off clears the flag; the next failing call serves the three local
        // playlists and sets the flag again.
        repo.setOfflineModeEnabled(false)
        assertFalse(repo.offlineState.value.isUsingNetworkFallback)
        assertEquals(3, repo.getPlaylists().getOrThrow().size)
        assertTrue(repo.offlineState.value.isUsingNetworkFallback)
        server = revive(server, port)
        // Once revived, the server's four playlists come back, and the flag and the error clear.
        assertEquals(4, repo.getPlaylists().getOrThrow().size)
        assertEquals(false to null, repo.offlineState.value.let { it.isUsingNetworkFallback to it.lastError })
    }

    /** A stand-in on [port] with [old]'s data and sessions: the same server answering again. */
    private fun revive(old: StubServer, port: Int) = StubServer(port).also { revived ->
        listOf("access", "refresh").forEach { name ->
            val field = StubServer::class.java.getDeclaredField(name).apply { isAccessible = true }
            // Copies the private access and refresh maps from the old server by reflection, so
            // tokens issued before the stop are still accepted.
            @Suppress("UNCHECKED_CAST") (field.get(revived) as MutableMap<Any?, Any?>).putAll(field.get(old) as Map<Any?, Any?>)
        }
    }.start()

    /** Keeps the notification a user-initiated job hands to the system. */
    @Implements(JobService::class)
    class NotificationJobService : ShadowJobService() {
        // The last notification passed to setNotification, or null if none was passed.
        var notification: Notification? = null

        // setNotification with these parameters exists only from API 34 on, so this override
        // applies only there.
        @Implementation(minSdk = 34)
        override fun setNotification(params: JobParameters, id: Int, notification: Notification, policy: Int) {
            this.notification = notification
        }
    }
}
