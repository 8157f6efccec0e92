package cy.hexor.furumi.ui.player

import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.mutableFloatStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.saveable.rememberSaveable
import cy.hexor.furumi.domain.model.PlaylistCard
import cy.hexor.furumi.domain.model.TrackCard

@Composable
private fun rememberPlayerUiState(viewModel: PlayerViewModel): State<PlayerUiState> {
    return viewModel.uiState.collectAsState()
}

@Composable
private fun rememberSelectedTabName() = rememberSaveable { mutableStateOf("Global") }

@Composable
private fun rememberProfileMenuState() = rememberSaveable { mutableStateOf(false) }

@Composable
private fun rememberFullPlayerState() = rememberSaveable { mutableStateOf(false) }

@Composable
private fun rememberFullPlayerDragOffset() = remember { mutableFloatStateOf(0f) }

@Composable
private fun rememberAddToPlaylistTrack() = remember { mutableStateOf<TrackCard?>(null) }

@Composable
private fun rememberCreatePlaylistDialogState() = rememberSaveable { mutableStateOf(false) }

@Composable
private fun rememberCreatePlaylistTrack() = remember { mutableStateOf<TrackCard?>(null) }

@Composable
private fun rememberDeletePlaylistCandidate() = remember { mutableStateOf<PlaylistCard?>(null) }

private fun openCreatePlaylistDialog(
    viewModel: PlayerViewModel,
    createPlaylistTrack: MutableState<TrackCard?>,
    isCreatePlaylistDialogOpen: MutableState<Boolean>,
    track: TrackCard
) {
    // Clears any earlier error first so the new dialog does not open showing it.
    viewModel.clearPlaylistCreateError()
    // The track is set before the flag, so the dialog has it as soon as it shows.
    createPlaylistTrack.value = track
    isCreatePlaylistDialogOpen.value = true
}

// Closes only the topmost open layer on each back press.
private fun handleBackPress(
    viewModel: PlayerViewModel,
    deletePlaylistCandidate: MutableState<PlaylistCard?>,
    uiState: State<PlayerUiState>,
    isCreatePlaylistDialogOpen: MutableState<Boolean>,
    createPlaylistTrack: MutableState<TrackCard?>,
    addToPlaylistTrack: MutableState<TrackCard?>,
    isFullPlayerOpen: MutableState<Boolean>,
    isProfileMenuOpen: MutableState<Boolean>
) {
    // Dialogs are checked before the detail screens, so one back press never closes both.
    when {
        deletePlaylistCandidate.value != null -> {
            // While a delete is running the branch still matches, so the press is swallowed and
            // nothing beneath it closes.
            if (!uiState.value.isDeletingPlaylist) deletePlaylistCandidate.value = null
        }
        isCreatePlaylistDialogOpen.value -> {
            // Likewise, while a playlist is being created, back neither closes the dialog nor
            // reaches later layers.
            if (!uiState.value.isCreatingPlaylist) {
                isCreatePlaylistDialogOpen.value = false
                // The track is cleared together with the flag so the next opening never reuses it.
                createPlaylistTrack.value = null
            }
        }
        addToPlaylistTrack.value != null -> addToPlaylistTrack.value = null
        uiState.value.isListeningHistoryVisible -> viewModel.closeListeningHistory()
        isFullPlayerOpen.value -> isFullPlayerOpen.value = false
        // Detail screens close in the order playlist, release, artist; each press removes only the
        // first one still open.
        uiState.value.selectedPlaylist != null -> viewModel.closePlaylistDetail()
        uiState.value.selectedRelease != null -> viewModel.closeReleaseDetail()
        uiState.value.selectedArtist != null -> viewModel.closeArtistDetail()
        isProfileMenuOpen.value -> isProfileMenuOpen.value = false
    }
}

private fun toggleProfileMenu(isProfileMenuOpen: MutableState<Boolean>) {
    isProfileMenuOpen.value = !isProfileMenuOpen.value
}

private fun playPlaylistInOrder(viewModel: PlayerViewModel) {
    viewModel.playPlaylistTracks(false)
}

private fun playPlaylistShuffled(viewModel: PlayerViewModel) {
    viewModel.playPlaylistTracks(true)
}

private fun playPlaylistTrack(
    viewModel: PlayerViewModel,
    uiState: State<PlayerUiState>,
    track: TrackCard
) {
    // The loaded playlist's tracks become the queue; before the detail loads this is an empty
    // list.
    viewModel.playTrack(track, uiState.value.playlistDetail?.tracks.orEmpty())
}

private fun addPlaylistTrackToPlaylist(
    addToPlaylistTrack: MutableState<TrackCard?>,
    track: TrackCard
) {
    addToPlaylistTrack.value = track
}

private fun requestDeletePlaylist(
    viewModel: PlayerViewModel,
    deletePlaylistCandidate: MutableState<PlaylistCard?>,
    playlist: PlaylistCard
) {
    viewModel.clearPlaylistDeleteError()
    deletePlaylistCandidate.value = playlist
}

private fun playReleaseInOrder(viewModel: PlayerViewModel) {
    viewModel.playReleaseTracks(false)
}

private fun playReleaseShuffled(viewModel: PlayerViewModel) {
    viewModel.playReleaseTracks(true)
}

private fun playReleaseTrack(
    viewModel: PlayerViewModel,
    uiState: State<PlayerUiState>,
    track: TrackCard
) {
    viewModel.playTrack(track, uiState.value.releaseDetail?.tracks.orEmpty())
}

private fun addReleaseTrackToPlaylist(
    addToPlaylistTrack: MutableState<TrackCard?>,
    track: TrackCard
) {
    addToPlaylistTrack.value = track
}

private fun playArtistInOrder(viewModel: PlayerViewModel) {
    viewModel.playArtistTracks(false)
}

private fun playArtistShuffled(viewModel: PlayerViewModel) {
    viewModel.playArtistTracks(true)
}

private fun playArtistTrack(
    viewModel: PlayerViewModel,
    uiState: State<PlayerUiState>,
    track: TrackCard
) {
    viewModel.playTrack(track, uiState.value.artistDetail?.topTracks.orEmpty())
}
