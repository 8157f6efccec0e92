/*
 * Exercises PlaybackController directly, without a view model, against WAV tracks served by the
 * test server. Each test builds its controller through newController, which stores it for the
 * @After release and appends every play report to a shared list, while the ids and current helpers
 * read the controller's state flow afresh. The tests cover dropping tracks with blank stream URLs,
 * partial option updates and repeat-mode cycling, one report per played track with listened
 * seconds and completion, and ignoring out-of-range queue edits. Player-side checks such as
 * mediaItemCount confirm that the player matches the reported state.
 */
package cy.hexor.furumi

import cy.hexor.furumi.domain.model.TrackCard
import cy.hexor.furumi.playback.PlaybackController
import cy.hexor.furumi.ui.player.nextPlaybackRepeatMode
import okhttp3.OkHttpClient
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.RuntimeEnvironment

/** PlaybackController's own rules: playable-only queues, options, play reports, queue edits. */
class PlaybackRulesTest : AppTest() {
    /**
     * Set as a side effect of newController; lateinit lets releasePlayer tell whether a test built
     * one.
     */
    private lateinit var controller: PlaybackController
    /**
     * Each entry is (track id, listened seconds, completed); the callback's second argument is
     * dropped.
     */
    private val reports = mutableListOf<Triple<Long, Int, Boolean>>()

    private fun newController() = PlaybackController(RuntimeEnvironment.getApplication(), OkHttpClient()).also { c ->
        controller = c
        c.onTrackPlayReported = { id, _, seconds, completed -> reports += Triple(id, seconds, completed) }
    }

    @After
    fun releasePlayer() {
        // Reading an uninitialised lateinit would throw, so tests that never built a controller
        // skip the release.
        if (::controller.isInitialized) controller.player.release()
    }

    /**
     * The default stream is the test server's /media/tracks/{id}.wav; passing "" or " " builds an
     * unplayable card titled "T" plus the id.
     */
    private fun track(id: Long, stream: String = "${server.baseUrl}/media/tracks/$id.wav") =
        TrackCard(id, "T$id", null, null, null, emptyList(), releaseTitle = null, coverUrl = null, streamUrl = stream)

    private val ids get() = controller.state.value.queue.map { it.id }
    private val current get() = controller.state.value.currentTrack?.id

    @Test
    fun blankStreamUrlsAreLeftOutOfTheQueue() {
        val c = newController()
        // Track 9 has a blank URL and is dropped; startIndex 2 points at track 2 in the list as
        // passed, and it still becomes current after the filtering.
        c.playQueue(listOf(track(1), track(9, ""), track(2), track(3)), startIndex = 2)
        assertEquals(listOf(1L, 2L, 3L), ids)
        assertEquals(2L, current)
        // A blank start track starts at the next playable one.
        c.playTrack(track(9, ""), listOf(track(1), track(9, ""), track(3)))
        assertEquals(listOf(1L, 3L), ids)
        assertEquals(3L, current)
        // Nothing playable: the queue stays; blank tracks are not added.
        c.playQueue(listOf(track(4, " ")))
        c.addToEnd(track(5, ""))
        c.addNext(track(6, ""))
        assertEquals(listOf(1L, 3L), ids)
        // Checks the player itself, not just the state: it still holds exactly the two items for
        // tracks 1 and 3.
        assertEquals(2, c.player.mediaItemCount)
    }

    @Test
    fun nullOptionLeavesTheSettingAndRepeatModesCycle() {
        val c = newController()
        c.setOptions(true, "all")
        // Options reach the state asynchronously, so the test awaits them instead of reading right
        // after the call.
        await("shuffle, all") { c.state.value.shuffle && c.state.value.repeatMode == "all" }
        // Upper-case "ONE" is accepted and appears in the state as lower-case "one".
        c.setOptions(null, "ONE")
        await("repeat one, shuffle kept") { c.state.value.repeatMode == "one" }
        assertTrue(c.state.value.shuffle)
        c.setOptions(false, null)
        await("shuffle off, repeat kept") { !c.state.value.shuffle }
        assertEquals("one", c.state.value.repeatMode)
        // Any repeat string the controller does not know ends up as "off".
        c.setOptions(null, "bogus")
        await("unknown repeat mode is off") { c.state.value.repeatMode == "off" }

        // The cycle is off to all, all to one, one to off; "ALL" shows that the input case is
        // ignored, and an unknown value moves to "off".
        assertEquals(listOf("all", "one", "off"), listOf("off", "all", "one").map { it.nextPlaybackRepeatMode() })
        assertEquals("one", "ALL".nextPlaybackRepeatMode())
        assertEquals("off", "bogus".nextPlaybackRepeatMode())
    }

    @Test
    fun eachPlayedTrackIsReportedOnceWithItsListenedTimeAndCompletion() {
        val c = newController()
        c.playQueue(listOf(track(2), track(6))) // 5 s each
        // Waiting for 1 s of position makes sure the first track really plays before it is paused.
        await("playing") { c.state.value.isPlaying && c.player.currentPosition >= 1_000 }
        c.pause()
        runUntil(3_000) { false } // paused time does not count
        c.resume()
        await("2.2 s played") { c.player.currentPosition >= 2_200 }
        c.next()
        await("skipped track reported") { reports.size == 1 }
        assertEquals(2L to false, reports[0].first to reports[0].third)
        // About 2.2 s were played, reported as whole seconds in 2..3; if the 3 s pause had
        // counted, the value would be 5 or more.
        assertTrue("listened ${reports[0].second} s", reports[0].second in 2..3)
        // 8 s leaves room for the whole 5 s second track to finish after the skip.
        await("last track ended", maxMs = 8_000) { reports.size == 2 }
        // The extra 300 ms confirms that the end of the last track is not reported a second time.
        runUntil(300) { false }
        assertEquals(2, reports.size)
        val (id, seconds, completed) = reports[1]
        assertEquals(6L, id)
        // 4..6 allows for rounding around the 5 s length of track 6.
        assertTrue("listened $seconds s", seconds in 4..6)
        assertTrue(completed)
    }

    @Test
    fun queueEditsIgnoreOutOfRangeIndexes() {
        val c = newController()
        c.playQueue(listOf(track(1), track(2), track(3)), startIndex = 1)
        // With three items, index 3 is past the end and -1 is negative, so none of these four
        // calls may change the queue.
        c.moveQueueItem(0, 3)
        c.moveQueueItem(-1, 0)
        c.removeQueueIndex(3)
        c.removeQueueIndex(-1)
        assertEquals(listOf(1L, 2L, 3L), ids)
        assertEquals(3, c.player.mediaItemCount)

        // Moves track 3 from index 2 to the front; the player's media ids are the track ids as
        // strings, so both orders must read 3, 1, 2.
        c.moveQueueItem(2, 0)
        assertEquals(listOf(3L, 1L, 2L), ids)
        assertEquals(listOf("3", "1", "2"), (0 until c.player.mediaItemCount).map { c.player.getMediaItemAt(it).mediaId })
        // The current track stays track 2 although its index moved from 1 to 2.
        assertEquals(2L, current)
        // Removing track 3, which sits before the current one, keeps track 2 current.
        c.removeQueueIndex(0)
        assertEquals(listOf(1L, 2L), ids)
        assertEquals(2L, current)
    }
}
