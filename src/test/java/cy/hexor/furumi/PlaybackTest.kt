/*
 * Drives local playback end to end through PlayerViewModel, with release, artist and playlist data
 * and WAV streams from the test server. The helpers open a release as its card does and return its
 * loaded tracks, and wait until a given track is current, playing, not buffering and past a
 * position. The tests cover starting inside a list, playing or shuffling whole collections,
 * transport controls, queue additions and jumps, what the now-playing bar shows,
 * FurumiPlaybackService sharing the controller's player, history recording plus caching with
 * save-listened on, and a history error while offline followed by a retry. Playback state updates
 * arrive asynchronously, so most steps await uiState rather than read it once.
 */
package cy.hexor.furumi

import cy.hexor.furumi.domain.model.ArtistCard
import cy.hexor.furumi.domain.model.ReleaseCard
import cy.hexor.furumi.domain.model.TrackCard
import cy.hexor.furumi.playback.AudioPlaybackState
import cy.hexor.furumi.playback.FurumiPlaybackService
import cy.hexor.furumi.ui.player.PlayerViewModel
import cy.hexor.furumi.ui.player.displayedPlayback
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertSame
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

/** Jobs 13-20: local playback through PlayerViewModel and the Hilt-shared PlaybackController, streaming the stand-in's WAVs. */
class PlaybackTest : AppTest() {
    /**
     * Shorthand that reads the playback part of the current ui state on each access.
     */
    private val PlayerViewModel.playback: AudioPlaybackState get() = uiState.value.playback

    /** Opens a release as its card's tap does; release 1 "First Light" holds tracks 1 (6 s), 2 (5 s), 3 (7 s). */
    private fun PlayerViewModel.releaseTracks(id: Long = 1): List<TrackCard> {
        openRelease(ReleaseCard(id, "First Light", "album", 2021, null, 3))
        // Returns the detail's own TrackCards, so tests pass the same objects the release screen
        // would.
        await("release $id loaded") { uiState.value.releaseDetail?.tracks?.isNotEmpty() == true }
        return uiState.value.releaseDetail!!.tracks
    }

    private fun PlayerViewModel.awaitPlaying(trackId: Long, atLeastMs: Long = 1) =
        await("track $trackId plays: $playback") {
            // All four conditions must hold together, so a track that has started but is still
            // buffering or at 0 ms does not count; the timeout message prints the playback state.
            playback.currentTrack?.id == trackId && playback.isPlaying && !playback.isBuffering && playback.positionMs >= atLeastMs
        }

    private fun PlayerViewModel.queueIds() = playback.queue.map { it.id }

    @Test
    fun job13_playTrackWithinItsList() {
        val vm = player()
        val tracks = vm.releaseTracks()
        // Index 1 picks "Paper Boats" inside the three-track list, so the whole release is queued
        // and current index is 1.
        assertTrue(vm.playTrack(tracks[1], tracks, 1))
        vm.awaitPlaying(2, atLeastMs = 500)
        assertEquals(listOf(1L, 2L, 3L), vm.queueIds())
        assertEquals(1, vm.playback.currentIndex)
        assertEquals("Paper Boats", vm.playback.currentTrack?.title)
    }

    @Test
    fun job14_playOrShuffleArtistReleaseAndPlaylist() {
        val vm = player()
        vm.openArtist(ArtistCard(2, "The Night Owls", null, 1, 3))
        await("artist loaded") { vm.uiState.value.artistDetail != null }
        assertTrue(vm.playArtistTracks())
        vm.awaitPlaying(vm.uiState.value.artistDetail!!.topTracks.first().id)
        // Compared as a set, so only membership of tracks 4 to 6 is checked, not their order.
        assertEquals(setOf(4L, 5L, 6L), vm.queueIds().toSet())

        vm.loadPlaylists()
        await("playlists") { vm.uiState.value.playlists.any { it.id == 2L } }
        vm.openPlaylist(vm.uiState.value.playlists.first { it.id == 2L })
        await("playlist loaded") { vm.uiState.value.playlistDetail?.tracks?.size == 4 }
        // The shuffled queue fills asynchronously and its order is random, so the test awaits the
        // set of ids and then the first queued id playing.
        assertTrue(vm.playPlaylistTracks(shuffle = true))
        await("shuffled playlist queued") { vm.queueIds().toSet() == setOf(4L, 5L, 10L, 12L) }
        vm.awaitPlaying(vm.queueIds().first())

        vm.releaseTracks()
        // Playing release 1 replaces the shuffled playlist queue with tracks 1 to 3 in release
        // order.
        assertTrue(vm.playReleaseTracks())
        vm.awaitPlaying(1)
        assertEquals(listOf(1L, 2L, 3L), vm.queueIds())
    }

    @Test
    fun job15_pauseResumeNextPreviousSeekShuffleRepeat() {
        val vm = player()
        vm.releaseTracks()
        vm.playReleaseTracks()
        // Waiting for 300 ms of position makes pausedAt clearly above zero before the pause.
        vm.awaitPlaying(1, atLeastMs = 300)
        vm.togglePlayPause()
        await("paused") { !vm.playback.isPlaying }
        val pausedAt = vm.playback.positionMs
        runUntil(500) { false }
        // The player thread reports where it stopped a moment after the pause, a few ms from the
        // first reading; playing on would have moved it by 500.
        assertEquals(pausedAt.toDouble(), vm.playback.positionMs.toDouble(), 100.0)
        vm.togglePlayPause()
        // Resuming must reach at least 100 ms past the pause point, showing playback continues
        // from there rather than restarting.
        vm.awaitPlaying(1, atLeastMs = pausedAt + 100)

        vm.nextTrack()
        vm.awaitPlaying(2)
        vm.previousTrack()
        vm.awaitPlaying(1)
        assertEquals(0, vm.playback.currentIndex)
        // The seek fraction needs a known duration; track 1 is 6 s long.
        await("duration known") { vm.playback.durationMs == 6_000L }
        vm.seekToPlaybackProgress(0.5f)
        // Half of 6000 ms is 3000 ms; the window up to 3600 allows for playing on while the state
        // is awaited.
        await("seeked to the middle: ${vm.playback}") { vm.playback.positionMs in 3_000..3_600 && vm.playback.isPlaying }

        vm.toggleShuffle()
        await("shuffle on") { vm.playback.shuffle }
        // Starting from off, three cycles give all, one, off; the 100 ms between calls lets each
        // change reach the state.
        val modes = List(3) { vm.cycleRepeatMode(); runUntil(100) { false }; vm.playback.repeatMode }
        assertEquals(listOf("all", "one", "off"), modes)
        vm.toggleShuffle()
        await("shuffle off") { !vm.playback.shuffle }
    }

    @Test
    fun job16_queuePlayNextPlayLastAndJump() {
        val vm = player()
        val (t1, t2, t3) = vm.releaseTracks()
        // An empty list queues the chosen track alone.
        vm.playTrack(t1, emptyList())
        vm.awaitPlaying(1)
        assertEquals(listOf(1L), vm.queueIds())
        vm.addToQueueEnd(t3)
        // Play-next inserts right after the current track, so track 2 lands before track 3
        // although it was added later.
        vm.addToPlayNext(t2)
        await("queue extended") { vm.queueIds() == listOf(1L, 2L, 3L) }
        assertEquals(1L, vm.playback.currentTrack?.id)

        val shown = vm.uiState.value.displayedPlayback()
        // Taking the track and queue from displayedPlayback, as the on-screen queue does, jumps to
        // index 2 without reordering the queue.
        vm.playTrack(shown.queue[2], shown.queue, 2)
        vm.awaitPlaying(3)
        assertEquals(listOf(1L, 2L, 3L), vm.queueIds())
        assertEquals(2, vm.playback.currentIndex)
    }

    @Test
    fun job17_nowPlayingShowsWhatPlays() {
        val vm = player()
        val tracks = vm.releaseTracks()
        vm.playTrack(tracks[0], tracks)
        vm.awaitPlaying(1)
        // The device poll makes this device the active one; the bar still shows local playback.
        await("device active") { vm.uiState.value.connectedDevicesState?.isCurrentDeviceActive == true }
        val first = vm.uiState.value.displayedPlayback()
        assertEquals("Sunrise Avenue", first.currentTrack?.title)
        assertEquals(6_000L, first.durationMs)
        // The displayed position must advance by at least 1 s, so the bar follows live playback
        // rather than a snapshot.
        await("position advances") { vm.uiState.value.displayedPlayback().positionMs >= first.positionMs + 1_000 }
        assertTrue(vm.uiState.value.displayedPlayback().isPlaying)
    }

    @Test
    fun job18_backgroundServiceSharesTheController() {
        val vm = player()
        val tracks = vm.releaseTracks()
        vm.playTrack(tracks[0], tracks)
        vm.awaitPlaying(1)
        val app = RuntimeEnvironment.getApplication()
        // Starting playback starts FurumiPlaybackService; Robolectric records it as the next
        // started service.
        assertEquals(FurumiPlaybackService::class.java.name, shadowOf(app).nextStartedService?.component?.className)

        // A separately built service instance must expose exactly one session whose player is the
        // very object the controller owns.
        val sc = Robolectric.buildService(FurumiPlaybackService::class.java).create()
        val session = sc.get().sessions.single()
        assertSame(sc.get().playbackController.player, session.player)
        assertEquals("1", session.player.currentMediaItem?.mediaId)
        assertTrue(session.player.isPlaying)
        session.player.pause() // as the media notification's pause button does
        await("view model sees the pause") { !vm.playback.isPlaying }
        // Destroying the service leaves the view model's current track in place.
        sc.destroy()
        assertEquals(1L, vm.playback.currentTrack?.id)
    }

    @Test
    fun job19_playIsRecordedInHistoryAndCachedWhenSaveListenedIsOn() {
        val vm = player()
        // Turned on before playback so the completed play is downloaded for offline use.
        vm.setSaveListenedTracksEnabled(true)
        val tracks = vm.releaseTracks()
        vm.playTrack(tracks[1], emptyList()) // "Paper Boats", 5 s, alone in the queue
        vm.awaitPlaying(2)
        // 5 s of play, then the history post and the download; generous for loaded machines.
        await("listened track cached", maxMs = 20_000) { vm.uiState.value.offlineState.cachedTrackCount == 1 }
        vm.openListeningHistory()
        // The server's own history holds two entries, as job20 shows; the total of 3 includes this
        // play, which comes first.
        await("history loaded") { !vm.uiState.value.isListeningHistoryLoading && vm.uiState.value.listeningHistoryTotal == 3L }
        val latest = vm.uiState.value.listeningHistory.first()
        assertEquals(2L, latest.trackId)
        assertTrue(latest.completed)
        // At least 4 of the track's 5 s must be recorded; a missing value counts as 0 and fails.
        assertTrue("listened ${latest.durationListenedSeconds}", (latest.durationListenedSeconds ?: 0) >= 4)
    }

    @Test
    fun job20_viewListeningHistoryAndRetry() {
        val vm = player()
        // Offline mode makes the history request fail, so the test waits until offline is active
        // before opening it.
        vm.setOfflineModeEnabled(true)
        await("offline") { vm.uiState.value.offlineState.isOfflineActive }
        vm.openListeningHistory()
        await("error shown") { vm.uiState.value.listeningHistoryError != null }
        // The history panel stays open with the error and no entries.
        assertTrue(vm.uiState.value.isListeningHistoryVisible)
        assertTrue(vm.uiState.value.listeningHistory.isEmpty())

        vm.setOfflineModeEnabled(false)
        // Retrying after leaving offline mode loads the history and clears the error.
        vm.retryListeningHistory()
        await("history loaded") { !vm.uiState.value.isListeningHistoryLoading && vm.uiState.value.listeningHistory.isNotEmpty() }
        assertEquals(null, vm.uiState.value.listeningHistoryError)
        assertEquals(listOf(2L, 7L), vm.uiState.value.listeningHistory.map { it.trackId })
        assertEquals("Paper Boats", vm.uiState.value.listeningHistory.first().title)
        vm.closeListeningHistory()
        // Closing hides the panel.
        assertFalse(vm.uiState.value.isListeningHistoryVisible)
    }
}
