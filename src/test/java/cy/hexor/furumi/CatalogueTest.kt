/*
 * Drives the player view model against StubServer and checks what its UI state shows for the
 * Global and library artist tabs, artist and release pages, search, and image loading. Each test
 * builds a view model with player(), calls one of its actions, then polls uiState with await until
 * the expected state appears, because the loads finish off the calling thread. Between steps the
 * tests change server data directly to shift pages, force failures and trigger the offline
 * fallback. The helpers add artists, advance the main looper's clock, and wait for a given number
 * of loaded global artists.
 */
package cy.hexor.furumi

import android.os.Looper
import cy.hexor.furumi.stub.StubMedia
import cy.hexor.furumi.stub.StubServer
import cy.hexor.furumi.ui.player.PlayerViewModel
import java.io.File
import java.time.Duration
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertSame
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Shadows.shadowOf

/** Jobs 7-12: browsing artists, artist and release pages, search and media images. */
class CatalogueTest : AppTest() {
    /**
     * Adds count artists named like "Zed 01" to "Zed 64", zero-padded so that name order matches
     * number order. The id adds the map's current size, which grows by one each step, so with six
     * seed artists the ids run 507, 509, 511 and never collide.
     */
    private fun addArtists(prefix: String, count: Int) =
        (1..count).forEach { val id = 500L + it + server.artists.size; server.artists[id] = StubServer.Artist(id, "%s %02d".format(prefix, it)) }

    /**
     * Advances the main looper's virtual clock by ms and runs whatever falls due, so debounce
     * timing can be checked without real waiting.
     */
    private fun idle(ms: Long) = shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms))

    /**
     * Waits for exactly size artists with the first load finished, since a matching size alone
     * could be seen while a load is still running.
     */
    private fun PlayerViewModel.globalLoaded(size: Int) =
        await("$size global artists: ${uiState.value.globalArtists.size}") { uiState.value.globalArtists.size == size && !uiState.value.isGlobalArtistsLoading }

    @Test
    fun globalArtistsPageInWithLoadMoreAndRetryAfterAFailure() {
        addArtists("Zed", 64) // 70 artists, pages of 60
        val vm = player()
        vm.globalLoaded(60)
        assertEquals(70L, vm.uiState.value.globalArtistsTotal)
        assertTrue(vm.uiState.value.globalArtistsHasMore)
        // Page 2 holds the remaining ten, so the list reaches all 70 and no further page is
        // offered.
        vm.loadMoreGlobalArtists()
        await("second page appended") { vm.uiState.value.globalArtists.size == 70 && !vm.uiState.value.isGlobalArtistsLoadingMore }
        assertEquals(2, vm.uiState.value.globalArtistsPage)
        assertFalse(vm.uiState.value.globalArtistsHasMore)
        assertEquals("Zed 64", vm.uiState.value.globalArtists.last().name)

        // A copy is kept so that the accounts can be put back after the failure step.
        val users = server.users.toMap()
        server.users.clear() // every /api call now fails with HTTP 500
        vm.retryGlobalArtists()
        // The failure falls back to the (empty) offline library, marked as such.
        await("fallback after the failure") { vm.uiState.value.offlineState.isUsingNetworkFallback && !vm.uiState.value.isGlobalArtistsLoading }
        // The offline library was never synced in this test, so the fallback list is empty.
        assertTrue(vm.uiState.value.globalArtists.isEmpty())
        server.users.putAll(users)
        // With the accounts restored, the retry loads page 1 from the server again: 60 artists,
        // more to come, and the fallback flag clears.
        vm.retryGlobalArtists()
        vm.globalLoaded(60)
        assertTrue(vm.uiState.value.globalArtistsHasMore)
        await("back online") { !vm.uiState.value.offlineState.isUsingNetworkFallback }
    }

    @Test
    fun appendedPageDropsArtistsAlreadyListedWhenTheListShifted() {
        addArtists("Zed", 64)
        val vm = player()
        vm.globalLoaded(60)
        server.artists[9] = StubServer.Artist(9, "Aaa First") // sorts first: "Zed 54" moves onto page 2
        // Worked: page 1 showed the seeds and Zed 01 to Zed 54. With one more artist ahead of
        // them, the server's page 2 now starts at Zed 54, which is already shown. The appended
        // page drops it, so 60 + 10 = 70 distinct ids remain.
        vm.loadMoreGlobalArtists()
        await("page 2") { vm.uiState.value.globalArtistsPage == 2 }
        val ids = vm.uiState.value.globalArtists.map { it.id }
        assertEquals(70, ids.size)
        assertEquals(ids.distinct(), ids)
        // hasMore is false after page 2, so the call starts no load; the flag is checked at once,
        // without waiting.
        vm.loadMoreGlobalArtists() // no more pages: nothing happens
        assertFalse(vm.uiState.value.isGlobalArtistsLoadingMore)
    }

    @Test
    fun libraryTabListsOnlyMyArtists() {
        val vm = player("carol") // carol's library: her playlist "Workout"
        vm.loadLibraryArtistsIfNeeded()
        await("library artists") { vm.uiState.value.libraryArtists.isNotEmpty() }
        // The library tab holds only the artists of carol's own tracks, all on one page, while the
        // Global tab still lists all six seed artists.
        assertEquals(listOf("Aurora Lane", "DJ Quartz", "Echo Harbor"), vm.uiState.value.libraryArtists.map { it.name })
        assertFalse(vm.uiState.value.libraryArtistsHasMore)
        vm.globalLoaded(6)
    }

    @Test
    fun artistPageShowsTopAndFeaturedTracksAndReleases() {
        val vm = player()
        vm.globalLoaded(6)
        val aurora = vm.uiState.value.globalArtists.first { it.name == "Aurora Lane" }
        vm.openArtist(aurora)
        await("artist detail") { vm.uiState.value.artistDetail != null }
        val detail = vm.uiState.value.artistDetail!!
        assertEquals(listOf(2L, 1L, 3L, 13L, 14L), detail.topTracks.map { it.id }) // most played first
        assertEquals(listOf("Crystal Beat"), detail.featuredTracks.map { it.title })
        assertEquals(listOf("Dawn Remixes", "First Light"), detail.releases.map { it.title })
        vm.closeArtistDetail()
        vm.openArtist(aurora) // reopening shows the stored detail at once
        // assertSame checks that the very same object comes back, so the detail is reused from
        // memory rather than fetched and rebuilt.
        assertSame(detail, vm.uiState.value.artistDetail)
        assertFalse(vm.uiState.value.isArtistDetailLoading)
    }

    @Test
    fun releasePageListsTracksAndPlayAndShuffleHandThemToThePlayer() {
        val vm = player()
        vm.globalLoaded(6)
        vm.openArtist(vm.uiState.value.globalArtists.first { it.name == "Aurora Lane" })
        await("artist detail") { vm.uiState.value.artistDetail != null }
        vm.openRelease(vm.uiState.value.artistDetail!!.releases.first { it.title == "First Light" })
        await("release detail") { vm.uiState.value.releaseDetail != null }
        assertEquals(listOf("Sunrise Avenue", "Paper Boats", "Quiet Fields"), vm.uiState.value.releaseDetail!!.tracks.map { it.title })

        // playReleaseTracks returns true only while a release detail is open; it queues the
        // release's tracks in listed order and starts at the first.
        assertTrue(vm.playReleaseTracks())
        await("release queued") { vm.uiState.value.playback.queue.map { it.id } == listOf(1L, 2L, 3L) }
        assertEquals(1L, vm.uiState.value.playback.currentTrack?.id)
        vm.closeReleaseDetail()
        assertFalse(vm.playReleaseTracks()) // nothing open: nothing to play
        vm.openRelease(vm.uiState.value.artistDetail!!.releases.first { it.title == "Dawn Remixes" })
        await("second release") { vm.uiState.value.releaseDetail?.release?.title == "Dawn Remixes" }
        assertTrue(vm.playReleaseTracks(shuffle = true))
        // Shuffled order is not fixed, so only the set of queued ids is compared.
        await("shuffled release queued") { vm.uiState.value.playback.queue.map { it.id }.toSet() == setOf(13L, 14L) }
    }

    @Test
    fun searchFindsArtistsAndTracksAndFillsInArtistImages() {
        addArtists("Aa", 60) // the seed artists fall off the first Global page, so no card is known yet
        val vm = player()
        vm.globalLoaded(60)
        vm.onSearchQueryChange("night")
        await("search results") { vm.uiState.value.searchResults != null }
        val results = vm.uiState.value.searchResults!!
        assertEquals(listOf("The Night Owls"), results.artistMatches.map { it.name })
        assertEquals(setOf(4L, 5L, 6L, 14L), results.tracks.map { it.id }.toSet())
        // No Global card for these artists is loaded, so their pictures must come from a separate
        // lookup; this waits until both have a non-blank URL.
        await("track artists get pictures") {
            vm.uiState.value.searchResults!!.trackArtists.let { a -> a.size == 2 && a.all { !it.imageUrl.isNullOrBlank() } }
        }
        assertEquals(setOf("The Night Owls", "Aurora Lane"), vm.uiState.value.searchResults!!.trackArtists.map { it.name }.toSet())
    }

    @Test
    fun searchWaitsForAPauseInTypingAndABlankQueryClears() {
        val vm = player()
        vm.onSearchQueryChange("ow")
        idle(200)
        // The newline is dropped from the stored query, which reads "salt".
        vm.onSearchQueryChange("sa\nlt")
        idle(250) // 450 ms after "ow", 250 ms after "salt": nothing searched yet
        assertEquals("salt", vm.uiState.value.searchQuery)
        assertNull(vm.uiState.value.searchResults)
        assertFalse(vm.uiState.value.isSearchLoading)
        // Results arrive only after the typing pause, and only for the last query, which matches
        // "Salt Air" alone.
        await("results for the last query") { vm.uiState.value.searchResults != null }
        assertEquals(listOf("Salt Air"), vm.uiState.value.searchResults!!.tracks.map { it.title })
        // A blank query clears the results at once, and no search runs for it later.
        vm.onSearchQueryChange(" ")
        assertNull(vm.uiState.value.searchResults)
        idle(400)
        assertNull(vm.uiState.value.searchResults)
        assertFalse(vm.uiState.value.isSearchLoading)
    }

    @Test
    fun coversAndArtistPicturesLoadIntoMediaImagesIncludingCachedFiles() {
        val vm = player()
        vm.globalLoaded(6)
        val picture = vm.uiState.value.globalArtists.first().imageUrl!!
        val file = File.createTempFile("cover", ".png").apply { writeBytes(StubMedia.png("r1")); deleteOnExit() }
        val cached = "file://${file.absolutePath}"
        vm.loadMediaImage(picture)
        vm.loadMediaImage(cached)
        await("both images loaded") { vm.uiState.value.mediaImages.keys.containsAll(listOf(picture, cached)) }
        // Both URLs leave the loading set once their images are stored.
        assertTrue(vm.uiState.value.loadingMediaImageUrls.isEmpty())
        // The decoded width shows that the file's bytes were actually read and decoded, not just
        // keyed.
        assertEquals(64, vm.uiState.value.mediaImages[cached]!!.width)
    }

    @Test
    fun mediaImagesReuseEquivalentUrlsAndRetryAfterAFailure() {
        val vm = player()
        val cover = "${server.baseUrl}/media/covers/r2.png"
        vm.loadMediaImage(cover)
        await("cover loaded") { cover in vm.uiState.value.mediaImages }
        // Same path with an uppercase scheme and an added query string, which the view model
        // treats as the same image.
        val same = cover.replace("http://127", "HTTP://127") + "?size=large"
        vm.loadMediaImage(same) // same image: reused at once, no request
        // No await is used here: the reuse happens synchronously inside loadMediaImage.
        assertSame(vm.uiState.value.mediaImages[cover], vm.uiState.value.mediaImages[same])

        val missing = "${server.baseUrl}/media/none/x.png"
        vm.loadMediaImage(missing)
        // The URL enters the loading set synchronously, before any request finishes.
        assertTrue(missing in vm.uiState.value.loadingMediaImageUrls)
        await("failed load finished") { missing !in vm.uiState.value.loadingMediaImageUrls }
        // A failed load leaves no image behind.
        assertNull(vm.uiState.value.mediaImages[missing])
        vm.loadMediaImage(missing) // a failed URL is tried again
        assertTrue(missing in vm.uiState.value.loadingMediaImageUrls)
        // Null and empty URLs are ignored rather than stored under an empty key.
        vm.loadMediaImage(null)
        vm.loadMediaImage("")
        assertFalse(vm.uiState.value.mediaImages.containsKey(""))
    }
}
