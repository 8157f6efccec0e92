/*
 * Builds the main player screen from PlayerViewModel state. It shows one content page (a playlist,
 * release or artist detail, or else the selected tab), then the now-playing bar and bottom
 * navigation, and stacks menus, the full player, the history panel and playlist dialogs above them
 * in one Box. State that only the screen needs lives in the composable: the selected tab, the open
 * flags, the drag offset and the dialog targets. Everything else is read from uiState and changed
 * only by calling the view model. Back closes one layer per press, and one-shot share and message
 * events are consumed in effects. The private helpers at the end forward in-order or shuffled play
 * requests for the open detail page.
 */
package cy.hexor.furumi.ui.player

import android.content.Intent
import android.widget.Toast
import androidx.activity.compose.BackHandler
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.WindowInsets
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.safeDrawing
import androidx.compose.foundation.layout.windowInsetsPadding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.MaterialTheme
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableFloatStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.unit.dp
import androidx.hilt.navigation.compose.hiltViewModel
import cy.hexor.furumi.domain.model.PlaylistCard
import cy.hexor.furumi.domain.model.TrackCard

/**
 * Hosts the whole player UI. onLoggedOut is called from an effect once uiState.isLoggedOut turns
 * true, so the caller is expected to navigate away; nothing else in the screen reacts to logout.
 */
@Composable
fun PlayerScreen(
    viewModel: PlayerViewModel = hiltViewModel(),
    onLoggedOut: () -> Unit,
) {
    // Every emission of uiState recomposes the screen, so all the derived values and branches
    // below are recomputed from the latest snapshot.
    val uiState by viewModel.uiState.collectAsState()
    // One playback snapshot feeds both the now-playing bar and the full player, so both always
    // show the same current track and queue.
    val displayedPlayback = uiState.displayedPlayback()
    // The tab is kept as its name string so rememberSaveable can store it without a custom Saver.
    var selectedTabName by rememberSaveable { mutableStateOf(PlayerTab.Global.name) }
    // A saved name that matches no entry falls back to Global instead of failing after restore.
    val selectedTab = PlayerTab.entries.firstOrNull { it.name == selectedTabName } ?: PlayerTab.Global
    var isProfileMenuOpen by rememberSaveable { mutableStateOf(false) }
    var isFullPlayerOpen by rememberSaveable { mutableStateOf(false) }
    // Reset to 0 both when the full player opens and when it closes, so a reopened player starts
    // at rest; it is not saved across recreation.
    var fullPlayerDragOffset by remember { mutableFloatStateOf(0f) }
    // The dialog targets (addToPlaylistTrack, createPlaylistTrack, deletePlaylistCandidate) use plain
    // remember, while the open flags use rememberSaveable. Only the flags survive recreation.
    var addToPlaylistTrack by remember { mutableStateOf<TrackCard?>(null) }
    var isCreatePlaylistDialogOpen by rememberSaveable { mutableStateOf(false) }
    var createPlaylistTrack by remember { mutableStateOf<TrackCard?>(null) }
    var deletePlaylistCandidate by remember { mutableStateOf<PlaylistCard?>(null) }
    // Clears any earlier create error before showing the dialog, so a failure from a previous
    // attempt is not shown again. The track is null when the dialog is opened from the Library,
    // meaning no track is added.
    val openCreatePlaylistDialog: (TrackCard?) -> Unit = { track ->
        viewModel.clearPlaylistCreateError()
        createPlaylistTrack = track
        isCreatePlaylistDialogOpen = true
    }

    // Lists every layer the Back handler can close. It must stay in step with the branches below:
    // a layer missing here could not be closed by Back, and a layer missing below would swallow
    // Back with nothing happening. When this is false the handler is disabled and Back goes to the
    // system.
    val hasOverlay = uiState.selectedPlaylist != null ||
        uiState.selectedRelease != null ||
        uiState.selectedArtist != null ||
        isFullPlayerOpen ||
        isProfileMenuOpen ||
        uiState.isListeningHistoryVisible ||
        addToPlaylistTrack != null ||
        isCreatePlaylistDialogOpen ||
        deletePlaylistCandidate != null

    // Back closes the topmost open layer first.
    BackHandler(enabled = hasOverlay) {
        // Closes exactly one layer per press, in drawing order from the top: dialogs first (kept
        // while their request runs), then history, the full player, the menu, and finally the
        // detail pages in the order they cover each other.
        when {
            // While the delete request runs, the press is consumed but the dialog stays, because
            // the candidate is still set and hasOverlay stays true.
            deletePlaylistCandidate != null -> if (!uiState.isDeletingPlaylist) deletePlaylistCandidate = null
            // Same rule as delete: during creation the press does nothing visible. The track is
            // cleared together with the flag so a later open does not reuse it.
            isCreatePlaylistDialogOpen -> if (!uiState.isCreatingPlaylist) {
                isCreatePlaylistDialogOpen = false
                createPlaylistTrack = null
            }
            addToPlaylistTrack != null -> addToPlaylistTrack = null
            uiState.isListeningHistoryVisible -> viewModel.closeListeningHistory()
            isFullPlayerOpen -> isFullPlayerOpen = false
            isProfileMenuOpen -> isProfileMenuOpen = false
            // Detail pages close through the view model; the new uiState then recomputes
            // hasOverlay, which disables the handler once nothing is left.
            uiState.selectedPlaylist != null -> viewModel.closePlaylistDetail()
            uiState.selectedRelease != null -> viewModel.closeReleaseDetail()
            uiState.selectedArtist != null -> viewModel.closeArtistDetail()
        }
    }

    // Taken from the composition so the share chooser and toasts below start from the screen's own
    // context.
    val context = LocalContext.current

    // Keyed on the flag, so the effect restarts whenever it changes and calls onLoggedOut only on
    // the change to true.
    LaunchedEffect(uiState.isLoggedOut) {
        if (uiState.isLoggedOut) {
            onLoggedOut()
        }
    }

    // Keyed on Unit, so one collector runs for as long as the screen is composed and is cancelled
    // when it leaves.
    LaunchedEffect(Unit) {
        viewModel.shareEvent.collect { text ->
            val intent = Intent(Intent.ACTION_SEND).apply {
                type = "text/plain"
                putExtra(Intent.EXTRA_TEXT, text)
            }
            // A null title lets the system chooser use its default heading; each emitted text
            // opens a new chooser.
            context.startActivity(Intent.createChooser(intent, null))
        }
    }

    LaunchedEffect(Unit) {
        viewModel.messageEvent.collect { message ->
            Toast.makeText(context, message, Toast.LENGTH_SHORT).show()
        }
    }

    // Children of this Box are drawn in order, so later ones cover earlier ones: the content
    // column, the profile menu, the offline badge, the full player, the history panel, then the
    // dialogs.
    Box(
        modifier = Modifier
            .fillMaxSize()
            .background(MaterialTheme.colorScheme.background)
            .windowInsetsPadding(WindowInsets.safeDrawing)
    ) {
        // The content area takes weight 1, so it fills whatever height the now-playing bar and the
        // navigation leave.
        Column(modifier = Modifier.fillMaxSize()) {
            Box(
                modifier = Modifier
                    .weight(1f)
                    .fillMaxWidth()
            ) {
                // Toggles instead of opening, so tapping the same control again closes the menu.
                val openProfileMenu = { isProfileMenuOpen = !isProfileMenuOpen }
                // Remembered outside the branches, so it stays in composition while a release
                // opened from the artist page is shown; closing the release brings back the artist
                // page at the same scroll position. The other pages call rememberScrollState
                // inside their branch and start at the top each time they are shown again.
                val artistScrollState = rememberScrollState()
                // Precedence is playlist, release, artist, then the tab. This is the same order
                // Back closes them, so the page shown is always the one Back closes next.
                if (uiState.selectedPlaylist != null) {
                    Box(
                        modifier = Modifier
                            .fillMaxSize()
                            .verticalScroll(rememberScrollState())
                    ) {
                        PlaylistDetailContent(
                            uiState,
                            viewModel::closePlaylistDetail,
                            viewModel::retryPlaylistDetail,
                            viewModel::loadMediaImage,
                            { playPlaylistInOrder(viewModel) },
                            { playPlaylistShuffled(viewModel) },
                            { track -> viewModel.playTrack(track, uiState.playlistDetail?.tracks.orEmpty()) },
                            viewModel::toggleLike,
                            viewModel::addToPlayNext,
                            viewModel::addToQueueEnd,
                            viewModel::shareTrack,
                            { track -> addToPlaylistTrack = track },
                            viewModel::downloadTrackForOffline,
                            viewModel::downloadPlaylistForOffline,
                            { playlist ->
                                viewModel.clearPlaylistDeleteError()
                                // Clears any earlier delete error before the confirmation dialog
                                // appears.
                                deletePlaylistCandidate = playlist
                            },
                        )
                    }
                } else if (uiState.selectedRelease != null) {
                    Box(
                        modifier = Modifier
                            .fillMaxSize()
                            .verticalScroll(rememberScrollState())
                    ) {
                        ReleaseDetailContent(
                            uiState,
                            viewModel::closeReleaseDetail,
                            viewModel::retryReleaseDetail,
                            viewModel::loadMediaImage,
                            { playReleaseInOrder(viewModel) },
                            { playReleaseShuffled(viewModel) },
                            { track -> viewModel.playTrack(track, uiState.releaseDetail?.tracks.orEmpty()) },
                            viewModel::toggleLike,
                            viewModel::addToPlayNext,
                            viewModel::addToQueueEnd,
                            viewModel::shareTrack,
                            { track -> addToPlaylistTrack = track },
                            viewModel::downloadTrackForOffline,
                        )
                    }
                } else if (uiState.selectedArtist != null) {
                    Box(
                        modifier = Modifier
                            .fillMaxSize()
                            .verticalScroll(artistScrollState)
                    ) {
                        ArtistDetailContent(
                            uiState,
                            viewModel::closeArtistDetail,
                            viewModel::retryArtistDetail,
                            viewModel::loadMediaImage,
                            { playArtistInOrder(viewModel) },
                            { playArtistShuffled(viewModel) },
                            // A tapped track plays within the list it is shown in: top or featured.
                            { track ->
                                val detail = uiState.artistDetail
                                // A track missing from topTracks is played within featuredTracks;
                                // otherwise within topTracks. With no detail loaded, the list is
                                // empty. For example, a track shown only under featured gets the
                                // featured list as its queue.
                                viewModel.playTrack(track, if (detail != null && track !in detail.topTracks) detail.featuredTracks else detail?.topTracks.orEmpty())
                            },
                            viewModel::openRelease,
                            viewModel::toggleLike,
                            viewModel::addToPlayNext,
                            viewModel::addToQueueEnd,
                            viewModel::shareTrack,
                            { track -> addToPlaylistTrack = track },
                            viewModel::downloadTrackForOffline,
                        )
                    }
                } else {
                    // Tab content is composed only when no detail page is selected, so a detail
                    // page fully replaces the tab content.
                    when (selectedTab) {
                        PlayerTab.Global -> GlobalContent(
                            uiState,
                            openProfileMenu,
                            viewModel::retryGlobalArtists,
                            viewModel::loadMoreGlobalArtists,
                            viewModel::loadMediaImage,
                            viewModel::openArtist,
                        )
                        PlayerTab.Search -> Box(
                            modifier = Modifier
                                .fillMaxSize()
                                .verticalScroll(rememberScrollState())
                        ) {
                            SearchContent(
                                uiState,
                                openProfileMenu,
                                viewModel::onSearchQueryChange,
                                viewModel::retrySearch,
                                viewModel::openArtist,
                                viewModel::loadMediaImage,
                                { track -> viewModel.playTrack(track, uiState.searchResults?.tracks.orEmpty()) },
                                viewModel::toggleLike,
                                viewModel::addToPlayNext,
                                viewModel::addToQueueEnd,
                                viewModel::shareTrack,
                                { track -> addToPlaylistTrack = track },
                                viewModel::downloadTrackForOffline,
                            )
                        }
                        PlayerTab.Library -> Box(modifier = Modifier.fillMaxSize()) {
                            // The Library's create action opens the dialog with no track, so the
                            // new playlist gets no track added.
                            LibraryContent(
                                uiState,
                                openProfileMenu,
                                viewModel::loadLibraryIfNeeded,
                                viewModel::loadPlaylists,
                                viewModel::retryLibraryArtists,
                                viewModel::loadMoreLibraryArtists,
                                { openCreatePlaylistDialog(null) },
                                viewModel::loadPlaylistPreview,
                                viewModel::openPlaylist,
                                viewModel::loadMediaImage,
                                viewModel::openArtist,
                            )
                        }
                    }
                }
            }
            // The bar exists only while there is a current track. Its expand action resets the
            // drag offset before opening so the full player starts unshifted.
            displayedPlayback.currentTrack?.let { currentTrack ->
                NowPlayingBar(
                    displayedPlayback,
                    mediaImageFor(uiState.mediaImages, currentTrack.coverUrl),
                    uiState.likedTrackIds.contains(currentTrack.id),
                    viewModel::loadMediaImage,
                    {
                        fullPlayerDragOffset = 0f
                        isFullPlayerOpen = true
                    },
                    viewModel::togglePlayPause,
                    viewModel::previousTrack,
                    viewModel::nextTrack,
                    viewModel::toggleShuffle,
                    viewModel::cycleRepeatMode,
                    { viewModel.toggleLike(currentTrack.id) },
                )
            }
            // All three detail pages close before the tab changes; otherwise a selected detail
            // would keep covering the new tab, since details take precedence over tabs.
            BottomPlayerNav(selectedTab) { tab ->
                viewModel.closePlaylistDetail()
                viewModel.closeReleaseDetail()
                viewModel.closeArtistDetail()
                selectedTabName = tab.name
            }
        }

        // Opening history closes the menu first, so the menu does not stay behind the history
        // panel and take the next Back press.
        if (isProfileMenuOpen) {
            ProfileMenu(
                uiState,
                {
                    isProfileMenuOpen = false
                    viewModel.openListeningHistory()
                },
                viewModel::setActiveDevice,
                viewModel::setOfflineModeEnabled,
                viewModel::setSaveListenedTracksEnabled,
                viewModel::setOfflineStorageLimit,
                viewModel::syncOfflineLibrary,
                viewModel::clearOfflineCache,
                viewModel::logout,
                Modifier
                    .align(Alignment.TopCenter)
                    .padding(horizontal = 12.dp, vertical = 72.dp),
                onClose = { isProfileMenuOpen = false },
            )
        }

        // Hidden while the menu is open, because both are aligned to the top center and would
        // overlap.
        if (uiState.offlineState.isOfflineActive && !isProfileMenuOpen) {
            OfflineStatusBadge(
                uiState.offlineState,
                Modifier
                    .align(Alignment.TopCenter)
                    .padding(top = 10.dp),
            )
        }

        // The flag is cleared when the current track becomes null, so Back doesn't wait on an
        // overlay that is not drawn and the next track doesn't open it again.
        LaunchedEffect(displayedPlayback.currentTrack == null) {
            if (displayedPlayback.currentTrack == null) isFullPlayerOpen = false
        }
        // Both checks are needed: the flag can still be true for one frame after the track turns
        // null, before the effect above clears it.
        if (isFullPlayerOpen && displayedPlayback.currentTrack != null) {
            FullPlayerOverlay(
                displayedPlayback,
                mediaImageFor(uiState.mediaImages, displayedPlayback.currentTrack?.coverUrl),
                uiState.mediaImages,
                uiState.likedTrackIds,
                viewModel::loadMediaImage,
                fullPlayerDragOffset,
                { offset -> fullPlayerDragOffset = offset },
                {
                    isFullPlayerOpen = false
                    fullPlayerDragOffset = 0f
                },
                viewModel::togglePlayPause,
                viewModel::previousTrack,
                viewModel::nextTrack,
                viewModel::toggleShuffle,
                viewModel::cycleRepeatMode,
                viewModel::seekToPlaybackProgress,
                { track, index -> viewModel.playTrack(track, displayedPlayback.queue, index) },
                viewModel::toggleLike,
                viewModel::addToPlayNext,
                viewModel::addToQueueEnd,
                viewModel::shareTrack,
                { track -> addToPlaylistTrack = track },
                uiState.offlineDownloadedTrackIds,
                uiState.offlineDownloadingTrackIds,
                uiState.canStartOfflineDownload(),
                viewModel::downloadTrackForOffline,
                { artist ->
                    isFullPlayerOpen = false
                    viewModel.openArtist(artist)
                },
                uiState.connectedDevicesState,
                uiState.connectedDevicesError,
                viewModel::setActiveDevice,
                viewModel::createJam,
                viewModel::joinJam,
                viewModel::leaveJam,
                uiState.jamInviteQuery,
                uiState.jamInviteUsers,
                uiState.isJamInviteSearchLoading,
                viewModel::onJamInviteQueryChange,
                viewModel::inviteToJam,
            )
        }

        // Drawn after the full player, so history covers it; this matches history closing before
        // the full player on Back.
        if (uiState.isListeningHistoryVisible) {
            ListeningHistoryPanel(
                uiState,
                viewModel::closeListeningHistory,
                viewModel::retryListeningHistory,
            )
        }

        // The dialog stays open for as long as a target track is set; clearing the target is the
        // only way it closes.
        addToPlaylistTrack?.let { track ->
            AddToPlaylistDialog(
                uiState.playlists,
                uiState.isPlaylistsLoading,
                viewModel::loadPlaylists,
                {
                    // Hands the same track to the create dialog, so a playlist created from here
                    // also gets the track.
                    addToPlaylistTrack = null
                    openCreatePlaylistDialog(track)
                },
                { playlistId ->
                    viewModel.addTrackToPlaylist(track.id, playlistId)
                    // Closes right after the add request is sent, without waiting for its result.
                    addToPlaylistTrack = null
                },
                { addToPlaylistTrack = null },
            )
        }

        // Submitting does not close the dialog; only the callback given to createPlaylist does.
        // The dialog therefore stays up with isCreatingPlaylist and any playlistCreateError shown
        // to the user.
        if (isCreatePlaylistDialogOpen) {
            CreatePlaylistDialog(
                uiState.isCreatingPlaylist,
                uiState.playlistCreateError,
                { name ->
                    viewModel.createPlaylist(name, createPlaylistTrack?.id) {
                        isCreatePlaylistDialogOpen = false
                        createPlaylistTrack = null
                    }
                },
                {
                    // Dismiss is ignored while creation runs, the same rule the Back handler
                    // applies.
                    if (!uiState.isCreatingPlaylist) {
                        isCreatePlaylistDialogOpen = false
                        createPlaylistTrack = null
                    }
                },
            )
        }

        deletePlaylistCandidate?.let { playlist ->
            DeletePlaylistDialog(
                playlist,
                uiState.isDeletingPlaylist,
                uiState.playlistDeleteError,
                {
                    // As with create, the dialog is closed only from the callback given to
                    // deletePlaylist, and dismiss is blocked while isDeletingPlaylist is true.
                    viewModel.deletePlaylist(playlist) {
                        deletePlaylistCandidate = null
                    }
                },
                {
                    if (!uiState.isDeletingPlaylist) {
                        deletePlaylistCandidate = null
                    }
                },
            )
        }
    }
}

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
    viewModel.clearPlaylistCreateError()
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
    when {
        deletePlaylistCandidate.value != null -> {
            if (!uiState.value.isDeletingPlaylist) deletePlaylistCandidate.value = null
        }
        isCreatePlaylistDialogOpen.value -> {
            if (!uiState.value.isCreatingPlaylist) {
                isCreatePlaylistDialogOpen.value = false
                createPlaylistTrack.value = null
            }
        }
        addToPlaylistTrack.value != null -> addToPlaylistTrack.value = null
        uiState.value.isListeningHistoryVisible -> viewModel.closeListeningHistory()
        isFullPlayerOpen.value -> isFullPlayerOpen.value = false
        uiState.value.selectedPlaylist != null -> viewModel.closePlaylistDetail()
        uiState.value.selectedRelease != null -> viewModel.closeReleaseDetail()
        uiState.value.selectedArtist != null -> viewModel.closeArtistDetail()
        isProfileMenuOpen.value -> isProfileMenuOpen.value = false
    }
}

private fun toggleProfileMenu(isProfileMenuOpen: MutableState<Boolean>) {
    isProfileMenuOpen.value = !isProfileMenuOpen.value
}

/**
 * Passes false; its shuffled twin passes true. The boolean is the only difference between the two
 * playlist play actions wired into the playlist page.
 */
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

/**
 * Same pairing for the open release: false here, true in the shuffled version below.
 */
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

/**
 * Same pairing for the open artist page: false here, true in the shuffled version.
 */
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
