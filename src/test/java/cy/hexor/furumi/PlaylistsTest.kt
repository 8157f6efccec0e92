/*
 * Tests likes, playlists and track sharing through PlayerViewModel against the test server, whose
 * likes and playlists maps are read directly to confirm that changes reached it. One test composes
 * AddToPlaylistDialog alone in a bare ComponentActivity and measures Cancel with boundsOf from
 * ScreenAppTest. The helpers load playlists and wait, find a playlist by title, build a release
 * cover URL, and list the server-side titles owned by user 1. Where server data is edited, it
 * happens before the view model loads, so the loaded list already reflects it.
 */
package cy.hexor.furumi

import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import cy.hexor.furumi.domain.model.PlaylistCard
import cy.hexor.furumi.ui.player.AddToPlaylistDialog
import cy.hexor.furumi.ui.player.PlayerViewModel
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.cancel
import kotlinx.coroutines.launch
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Robolectric

/** Jobs 21-24: likes, playlists (list, previews, detail, create, add, delete) and sharing. */
class PlaylistsTest : ScreenAppTest() {
    /**
     * Uses apply to return the same view model for chaining; it waits for loading to end as well,
     * since an empty list alone could mean loading has not started.
     */
    private fun PlayerViewModel.playlistsLoaded(): PlayerViewModel = apply {
        loadPlaylists()
        await("playlists loaded") { uiState.value.playlists.isNotEmpty() && !uiState.value.isPlaylistsLoading }
    }

    /**
     * Throws if no loaded playlist has the title, failing the test there.
     */
    private fun PlayerViewModel.playlist(title: String) = uiState.value.playlists.first { it.title == title }
    /**
     * Cover URLs follow the test server's /media/covers/r{release}.png pattern.
     */
    private fun cover(release: Int) = "${server.baseUrl}/media/covers/r$release.png"
    /**
     * Only playlists of owner 1 are listed, in the order the server map yields them.
     */
    private fun serverTitles(owner: Long = 1) = server.playlists.values.filter { it.ownerId == owner }.map { it.title }

    @Test
    fun likedTracksLoadAtStartAndLikeUnlikeReachesTheServer() {
        val vm = player()
        // The liked ids load when the view model starts, without an explicit call.
        await("liked ids loaded") { vm.uiState.value.likedTrackIds == setOf(1L, 5L, 9L) }
        vm.toggleLike(2)
        assertTrue(vm.isTrackLiked(2)) // shown at once
        vm.toggleLike(1)
        // Toggling 2 adds it and toggling 1 removes it, so the server must hold 5, 9 and 2.
        await("server has the changes") { server.likes[1L] == setOf(5L, 9L, 2L) }
        assertEquals(setOf(2L, 5L, 9L), vm.uiState.value.likedTrackIds)
        vm.toggleLike(999) // unknown track: the server refuses, the heart goes back
        // The heart is shown at once, before the server refuses the unknown track.
        assertTrue(vm.isTrackLiked(999))
        await("rolled back") { !vm.isTrackLiked(999) }
        assertEquals(setOf(2L, 5L, 9L), vm.uiState.value.likedTrackIds)
    }

    @Test
    fun myPlaylistsShowWithPreviewCoversAndOpen() {
        val vm = player().playlistsLoaded()
        // "Liked tracks" is listed ahead of the user's own playlists.
        assertEquals(listOf("Liked tracks", "Morning Mix", "Road Trip", "Late Night"), vm.uiState.value.playlists.map { it.title })
        vm.loadPlaylistPreview(vm.playlist("Morning Mix"))
        await("preview covers") { vm.uiState.value.playlistPreviewCoverUrls.containsKey(1L) }
        // The three covers belong to releases 1, 3 and 4, each listed once.
        assertEquals(listOf(cover(1), cover(3), cover(4)), vm.uiState.value.playlistPreviewCoverUrls[1L])
        // The preview also loads each cover image into mediaImages, keyed by its URL.
        await("preview images") { vm.uiState.value.mediaImages.keys.containsAll(listOf(cover(1), cover(3), cover(4))) }

        vm.openPlaylist(vm.playlist("Late Night"))
        await("playlist detail") { vm.uiState.value.playlistDetail != null }
        assertEquals(listOf("Owl Song", "Lighthouse", "Low Tide"), vm.uiState.value.playlistDetail!!.tracks.map { it.title })
        assertEquals("After hours", vm.uiState.value.playlistDetail!!.description)
        assertTrue(vm.playPlaylistTracks())
        await("playlist queued") { vm.uiState.value.playback.queue.map { it.id } == listOf(6L, 8L, 11L) }
    }

    @Test
    fun previewTakesDistinctCoversFirstThenAtMostFourAndSkipsLikes() {
        server.playlists[1L]!!.trackIds += listOf(2L, 4L, 10L) // releases 1,1,3,4,1,2,5
        val vm = player().playlistsLoaded()
        vm.loadPlaylistPreview(vm.playlist("Morning Mix"))
        vm.loadPlaylistPreview(vm.playlist("Liked tracks"))
        await("preview covers") { vm.uiState.value.playlistPreviewCoverUrls.containsKey(1L) }
        // Distinct releases in order of first appearance are 1, 3, 4, 2 and 5; the cap of four
        // drops release 5.
        assertEquals(listOf(cover(1), cover(3), cover(4), cover(2)), vm.uiState.value.playlistPreviewCoverUrls[1L])
        // "Liked tracks" has id -1, gets no preview and is never marked as loading.
        assertFalse(vm.uiState.value.playlistPreviewCoverUrls.containsKey(-1L))
        assertFalse(-1L in vm.uiState.value.loadingPlaylistPreviewIds)
    }

    @Test
    fun createAddAndDeleteOwnPlaylists() {
        val vm = player().playlistsLoaded()
        var created = 0
        // The name is trimmed, so "  Chill " is stored as "Chill" and listed first.
        vm.createPlaylist("  Chill ", null) { created++ }
        await("created") { created == 1 }
        assertEquals("Chill", vm.uiState.value.playlists.first().title)
        // Passing trackIdToAdd adds track 4 on creation, so the new playlist counts one track.
        vm.createPlaylist("Gym", trackIdToAdd = 4) { created++ }
        await("created with a track") { created == 2 }
        val gym = vm.playlist("Gym")
        assertEquals(1, gym.trackCount)
        vm.addTrackToPlaylist(trackId = 5, playlistId = gym.id)
        await("track added") { vm.playlist("Gym").trackCount == 2 }
        // The server keeps the tracks in the order they were added.
        assertEquals(listOf(4L, 5L), server.playlists[gym.id]!!.trackIds)

        var deleted = false
        vm.deletePlaylist(gym) { deleted = true }
        await("deleted") { deleted }
        assertFalse(vm.uiState.value.playlists.any { it.title == "Gym" })
        // The server lists the new playlist last, while the view model shows it first.
        assertEquals(listOf("Morning Mix", "Road Trip", "Chill"), serverTitles())
    }

    // The add-to-playlist dialog alone (a track's menu that opens it is a popup Robolectric can't run): a long list
    // scrolls, and Cancel stays in view
    @Test
    fun addToPlaylistDialogKeepsCancelInViewOfALongList() {
        val screen = Robolectric.buildActivity(ComponentActivity::class.java).setup().get()
        // Sixteen playlists make the list longer than the dialog can show at once.
        screen.setContent { AddToPlaylistDialog((1L..16L).map { PlaylistCard(it, "List $it", 0, false) }, false, {}, {}, {}, {}) }
        // Gives composition and layout time to settle before measuring.
        runUntil(300) { false }
        val cancel = screen.boundsOf("Cancel")
        // Cancel must be laid out with a height and end inside the window's decor view.
        assertTrue("Cancel in view: $cancel", cancel.height > 0f && cancel.bottom <= screen.window.decorView.height)
    }

    @Test
    fun playlistNameAndDeleteRules() {
        val vm = player().playlistsLoaded()
        // A blank name must not create anything, so the callback fails the test if it runs.
        vm.createPlaylist("   ", null) { error("no playlist for an empty name") }
        assertEquals("Playlist name is required", vm.uiState.value.playlistCreateError)
        vm.clearPlaylistCreateError()
        assertNull(vm.uiState.value.playlistCreateError)

        // Created, but the track cannot be added: the playlist is listed and the error shown.
        vm.createPlaylist("Broken", trackIdToAdd = 999) { error("not completed") }
        // The create flag clears once both the creation and the failed add are done.
        await("create finished") { !vm.uiState.value.isCreatingPlaylist }
        assertTrue(vm.uiState.value.playlistCreateError!!.isNotBlank())
        assertEquals("Broken", vm.uiState.value.playlists.first().title)

        // Neither of these two playlists may be deleted: no delete starts, the list keeps both,
        // and the server still has playlist 3.
        vm.deletePlaylist(vm.playlist("Liked tracks"))
        vm.deletePlaylist(vm.playlist("Late Night")) // bob's, saved by alice
        assertFalse(vm.uiState.value.isDeletingPlaylist)
        assertEquals(listOf("Broken", "Liked tracks", "Morning Mix", "Road Trip", "Late Night"), vm.uiState.value.playlists.map { it.title })
        assertTrue(3L in server.playlists)
        assertEquals(listOf("Morning Mix", "Road Trip", "Broken"), serverTitles())
    }

    @Test
    fun sharingATrackSendsItsLinkOnShareEvent() {
        val vm = player()
        val links = mutableListOf<String>()
        // Unconfined starts collecting inside launch at once, so no share event is missed.
        val scope = CoroutineScope(Dispatchers.Unconfined)
        scope.launch { vm.shareEvent.collect { links += it } }
        vm.playlistsLoaded().openPlaylist(vm.playlist("Morning Mix"))
        await("playlist detail") { vm.uiState.value.playlistDetail != null }
        vm.shareTrack(vm.uiState.value.playlistDetail!!.tracks.first { it.title == "Salt Air" })
        await("share link") { links.isNotEmpty() }
        // The link is the server base URL plus /share/tracks/ and the track id, 7.
        assertEquals(listOf("${server.baseUrl}/share/tracks/7"), links)
        // Cancelling the scope stops the collection.
        scope.cancel()
    }
}
