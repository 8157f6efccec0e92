/*
 * Translates player-screen gestures into writes on Compose state holders and calls on
 * PlayerViewModel, and picks which playback state the screen renders. The helpers receive the
 * state holders they touch as parameters, so the caller keeps one shared set of MutableState
 * objects for the whole screen. Playlist dialogs are driven by a MutableState holding the pending
 * track or playlist. It is cleared either from a ViewModel completion callback or on dismiss, and
 * dismiss is ignored while the ViewModel reports the operation as running. displayedPlayback
 * chooses between local and remote playback, converting remote seconds into milliseconds.
 */
package cy.hexor.furumi.ui.player

import androidx.compose.runtime.MutableFloatState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import cy.hexor.furumi.domain.model.ArtistCard
import cy.hexor.furumi.domain.model.ConnectedPlaybackState
import cy.hexor.furumi.domain.model.PlaylistCard
import cy.hexor.furumi.domain.model.TrackCard
import cy.hexor.furumi.playback.AudioPlaybackState

private fun selectAddToPlaylistTrack(
    addToPlaylistTrack: MutableState<TrackCard?>,
    track: TrackCard,
) {
    addToPlaylistTrack.value = track
}

private fun playSearchResultTrack(
    viewModel: PlayerViewModel,
    uiState: State<PlayerUiState>,
    track: TrackCard,
) {
    // The search result tracks become the queue; when searchResults is null, orEmpty passes an
    // empty list instead.
    viewModel.playTrack(track, uiState.value.searchResults?.tracks.orEmpty())
}

private fun selectAddToPlaylistTrackFromList(
    addToPlaylistTrack: MutableState<TrackCard?>,
    track: TrackCard,
) {
    addToPlaylistTrack.value = track
}

private fun openFullPlayer(
    isFullPlayerOpen: MutableState<Boolean>,
    fullPlayerDragOffset: MutableFloatState,
) {
    isFullPlayerOpen.value = true
    // Resetting the offset means the full player never opens with a leftover value from an earlier
    // drag.
    fullPlayerDragOffset.floatValue = 0f
}

private fun toggleLike(
    viewModel: PlayerViewModel,
    track: TrackCard,
) {
    viewModel.toggleLike(track.id)
}

private fun selectTab(
    viewModel: PlayerViewModel,
    selectedTabName: MutableState<String>,
    tab: PlayerTab,
) {
    // Any open playlist or artist detail is closed on every tab change, including reselecting the
    // current tab.
    selectedTabName.value = tab.name
    viewModel.closePlaylistDetail()
    viewModel.closeArtistDetail()
}

private fun openListeningHistoryFromProfile(
    viewModel: PlayerViewModel,
    isProfileMenuOpen: MutableState<Boolean>,
) {
    isProfileMenuOpen.value = false
    viewModel.openListeningHistory()
}

private fun updateFullPlayerDragOffset(
    fullPlayerDragOffset: MutableFloatState,
    offset: Float,
) {
    fullPlayerDragOffset.floatValue = offset
}

private fun closeFullPlayer(
    isFullPlayerOpen: MutableState<Boolean>,
    fullPlayerDragOffset: MutableFloatState,
) {
    isFullPlayerOpen.value = false
    fullPlayerDragOffset.floatValue = 0f
}

private fun playTrackAt(
    viewModel: PlayerViewModel,
    displayedPlayback: AudioPlaybackState,
    track: TrackCard,
    index: Int,
) {
    // The queue comes from the displayed playback, which may be the remote one chosen by
    // displayedPlayback, and index identifies the tapped slot within it.
    viewModel.playTrack(track, displayedPlayback.queue, index)
}

private fun selectAddToPlaylistTrackFromQueue(
    addToPlaylistTrack: MutableState<TrackCard?>,
    track: TrackCard,
) {
    addToPlaylistTrack.value = track
}

private fun openArtistFromFullPlayer(
    viewModel: PlayerViewModel,
    isFullPlayerOpen: MutableState<Boolean>,
    artist: ArtistCard,
) {
    // Only the open flag is cleared here; the drag offset keeps its value until openFullPlayer or
    // closeFullPlayer resets it.
    isFullPlayerOpen.value = false
    viewModel.openArtist(artist)
}

private fun createPlaylistForTrack(
    openCreatePlaylistDialog: (TrackCard?) -> Unit,
    track: TrackCard,
    addToPlaylistTrack: MutableState<TrackCard?>,
) {
    // The add-to-playlist selection is cleared before the create dialog opens, and the track is
    // handed to that dialog instead.
    addToPlaylistTrack.value = null
    openCreatePlaylistDialog(track)
}

private fun addTrackToPlaylistAndClose(
    viewModel: PlayerViewModel,
    track: TrackCard,
    addToPlaylistTrack: MutableState<TrackCard?>,
    playlistId: Long,
) {
    viewModel.addTrackToPlaylist(track.id, playlistId)
    // The selection is cleared right after the request is issued, without waiting for a result.
    addToPlaylistTrack.value = null
}

private fun clearAddToPlaylistTrack(addToPlaylistTrack: MutableState<TrackCard?>) {
    addToPlaylistTrack.value = null
}

private fun openCreatePlaylistDialogWithoutTrack(openCreatePlaylistDialog: (TrackCard?) -> Unit) {
    openCreatePlaylistDialog(null)
}

private fun submitCreatePlaylist(
    viewModel: PlayerViewModel,
    createPlaylistTrack: MutableState<TrackCard?>,
    isCreatePlaylistDialogOpen: MutableState<Boolean>,
    title: String,
) {
    // With no pending track, null is sent as the track id; the dialog and pending track are
    // cleared only in the completion callback.
    viewModel.createPlaylist(title, createPlaylistTrack.value?.id) {
        finishCreatePlaylist(isCreatePlaylistDialogOpen, createPlaylistTrack)
    }
}

private fun finishCreatePlaylist(
    isCreatePlaylistDialogOpen: MutableState<Boolean>,
    createPlaylistTrack: MutableState<TrackCard?>,
) {
    isCreatePlaylistDialogOpen.value = false
    createPlaylistTrack.value = null
}

private fun dismissCreatePlaylistIfIdle(
    uiState: State<PlayerUiState>,
    isCreatePlaylistDialogOpen: MutableState<Boolean>,
    createPlaylistTrack: MutableState<TrackCard?>,
) {
    // While isCreatingPlaylist is true the dismiss is ignored, so the dialog stays open until
    // finishCreatePlaylist runs.
    if (!uiState.value.isCreatingPlaylist) {
        isCreatePlaylistDialogOpen.value = false
        createPlaylistTrack.value = null
    }
}

private fun deletePlaylistAndClear(
    viewModel: PlayerViewModel,
    playlist: PlaylistCard,
    deletePlaylistCandidate: MutableState<PlaylistCard?>,
) {
    // The candidate is cleared only from the callback, and dismissDeletePlaylistIfIdle refuses to
    // clear it while the deletion is running.
    viewModel.deletePlaylist(playlist) {
        clearDeletePlaylistCandidate(deletePlaylistCandidate)
    }
}

private fun clearDeletePlaylistCandidate(deletePlaylistCandidate: MutableState<PlaylistCard?>) {
    deletePlaylistCandidate.value = null
}

private fun dismissDeletePlaylistIfIdle(
    uiState: State<PlayerUiState>,
    deletePlaylistCandidate: MutableState<PlaylistCard?>,
) {
    if (!uiState.value.isDeletingPlaylist) {
        deletePlaylistCandidate.value = null
    }
}

/** Shows the remote playback when another device plays or this one only joins a remote jam. */
internal fun PlayerUiState.displayedPlayback(): AudioPlaybackState {
    // Offline mode always shows local playback before any device state is consulted, and missing
    // connected-device state also falls back to local.
    if (offlineState.isOfflineActive) return playback
    val devices = connectedDevicesState ?: return playback
    val remotePlayback = devices.remotePlaybackState
    // Remote state wins when another device is active or this one controls a remote jam, provided
    // remote state exists; an active current device outside a jam shows local playback.
    return if ((!devices.isCurrentDeviceActive || devices.isControllingRemoteJam()) &&
        remotePlayback != null
    ) {
        remotePlayback.toAudioPlaybackState()
    } else {
        playback
    }
}

/**
 * Seconds become milliseconds by truncation, for example 12.3456 s gives 12345 ms, and negative
 * values are clamped to 0; the remote volume is narrowed to Float.
 */
private fun ConnectedPlaybackState.toAudioPlaybackState(): AudioPlaybackState {
    return AudioPlaybackState(
        tracks,
        index,
        !paused,
        false,
        (positionSeconds * 1000.0).toLong().coerceAtLeast(0L),
        (durationSeconds * 1000.0).toLong().coerceAtLeast(0L),
        shuffle,
        repeatMode,
        volume.toFloat(),
    )
}
