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

@Composable
fun PlayerScreen(
    viewModel: PlayerViewModel = hiltViewModel(),
    onLoggedOut: () -> Unit,
) {
    val uiState by viewModel.uiState.collectAsState()
    val displayedPlayback = displayedPlayback(uiState)
    // The tab is saved by name because a String survives rememberSaveable. An unknown or stale
    // name falls back to Global.
    var selectedTabName by rememberSaveable { mutableStateOf(PlayerTab.Global.name) }
    val selectedTab = PlayerTab.entries.firstOrNull { it.name == selectedTabName } ?: PlayerTab.Global
    var isProfileMenuOpen by rememberSaveable { mutableStateOf(false) }
    var isFullPlayerOpen by rememberSaveable { mutableStateOf(false) }
    // This is plain remember, so a recreated screen starts at offset 0. It is also reset to 0 on
    // every open and close of the full player.
    var fullPlayerDragOffset by remember { mutableFloatStateOf(0f) }
    // The dialog targets here and at 50 and 51 use plain remember, while the open flags at 45, 46
    // and 49 use rememberSaveable. Only the flags survive recreation.
    var addToPlaylistTrack by remember { mutableStateOf<TrackCard?>(null) }
    var isCreatePlaylistDialogOpen by rememberSaveable { mutableStateOf(false) }
    var createPlaylistTrack by remember { mutableStateOf<TrackCard?>(null) }
    var deletePlaylistCandidate by remember { mutableStateOf<PlaylistCard?>(null) }
    // Clears any earlier create error so a reopened dialog doesn't show a failure from a previous
    // attempt.
    val openCreatePlaylistDialog: (TrackCard?) -> Unit = { track ->
        viewModel.clearPlaylistCreateError()
        createPlaylistTrack = track
        isCreatePlaylistDialogOpen = true
    }

    // Every layer the BackHandler can close must appear here. Otherwise Back is not intercepted
    // while only that layer is open.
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
        // Closes exactly one layer per press: dialogs first, then the full player, the menu,
        // history, and finally the detail pages.
        when {
            deletePlaylistCandidate != null -> deletePlaylistCandidate = null
            // Clears the pending track together with the flag, so the next open doesn't attach a
            // stale track.
            isCreatePlaylistDialogOpen -> {
                isCreatePlaylistDialogOpen = false
                createPlaylistTrack = null
            }
            addToPlaylistTrack != null -> addToPlaylistTrack = null
            isFullPlayerOpen -> isFullPlayerOpen = false
            isProfileMenuOpen -> isProfileMenuOpen = false
            uiState.isListeningHistoryVisible -> viewModel.closeListeningHistory()
            uiState.selectedArtist != null -> viewModel.closeArtistDetail()
            uiState.selectedRelease != null -> viewModel.closeReleaseDetail()
            uiState.selectedPlaylist != null -> viewModel.closePlaylistDetail()
        }
    }

    val context = LocalContext.current

    // Keyed on the flag, so this runs when it becomes true, or on first composition if it is
    // already true.
    LaunchedEffect(uiState.isLoggedOut) {
        if (uiState.isLoggedOut) {
            onLoggedOut()
        }
    }

    // The Unit key keeps one collector for the life of this composition. Recomposition does not
    // restart it.
    LaunchedEffect(Unit) {
        viewModel.shareEvent.collect { text ->
            val intent = Intent(Intent.ACTION_SEND).apply {
                type = "text/plain"
                putExtra(Intent.EXTRA_TEXT, text)
            }
            // The chooser lets the user pick the target app on every share.
            context.startActivity(Intent.createChooser(intent, null))
        }
    }

    LaunchedEffect(Unit) {
        viewModel.messageEvent.collect { message ->
            Toast.makeText(context, message, Toast.LENGTH_SHORT).show()
        }
    }

    // Applying safeDrawing insets to the outer Box keeps both the content and the aligned overlays
    // clear of system bars and cutouts.
    Box(
        modifier = Modifier
            .fillMaxSize()
            .background(MaterialTheme.colorScheme.background)
            .windowInsetsPadding(WindowInsets.safeDrawing)
    ) {
        Column(modifier = Modifier.fillMaxSize()) {
            // weight(1f) gives the content all remaining height, which keeps the now-playing bar
            // and the nav pinned at the bottom.
            Box(
                modifier = Modifier
                    .weight(1f)
                    .fillMaxWidth()
            ) {
                val openProfileMenu = { isProfileMenuOpen = true }
                // This is hoisted out of the branches, so the artist page keeps its scroll
                // position while a release opened from it is shown. The other pages call
                // rememberScrollState inside their branch and start at the top each time.
                val artistScrollState = rememberScrollState()
                // Precedence is playlist, then release, then artist, then the selected tab. A set
                // playlist hides a release or artist selected at the same time.
                if (uiState.selectedPlaylist != null) {
                    Box(
                        modifier = Modifier
                            .fillMaxSize()
                            .verticalScroll(rememberScrollState())
                    ) {
                        // Each detail page plays a tapped track together with the list it was
                        // shown in.
                        PlaylistDetailContent(
                            uiState,
                            viewModel::closePlaylistDetail,
                            viewModel::retryPlaylistDetail,
                            viewModel::loadMediaImage,
                            { viewModel.playPlaylist(shuffle = false) },
                            { viewModel.playPlaylist(shuffle = true) },
                            { track -> viewModel.playTrack(track, uiState.playlistTracks) },
                            viewModel::toggleLike,
                            viewModel::addToPlayNext,
                            viewModel::addToQueueEnd,
                            viewModel::shareTrack,
                            { track -> addToPlaylistTrack = track },
                            viewModel::downloadTrackForOffline,
                            viewModel::downloadPlaylistForOffline,
                            { playlist ->
                                viewModel.clearPlaylistDeleteError()
                                // Clears any earlier delete error before the confirmation opens.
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
                            { viewModel.playRelease(shuffle = false) },
                            { viewModel.playRelease(shuffle = true) },
                            { track -> viewModel.playTrack(track, uiState.releaseTracks) },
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
                            { viewModel.playArtist(shuffle = false) },
                            { viewModel.playArtist(shuffle = true) },
                            { track -> viewModel.playTrack(track, uiState.artistTracks) },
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
                                { track -> viewModel.playTrack(track, uiState.searchTracks) },
                                viewModel::toggleLike,
                                viewModel::addToPlayNext,
                                viewModel::addToQueueEnd,
                                viewModel::shareTrack,
                                { track -> addToPlaylistTrack = track },
                                viewModel::downloadTrackForOffline,
                            )
                        }
                        PlayerTab.Library -> Box(modifier = Modifier.fillMaxSize()) {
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
            // The bar is shown only while a track is current.
            displayedPlayback.currentTrack?.let { currentTrack ->
                NowPlayingBar(
                    displayedPlayback,
                    mediaImageFor(uiState.mediaImages, currentTrack.coverUrl),
                    uiState.likedTrackIds.contains(currentTrack.id),
                    viewModel::loadMediaImage,
                    {
                        // Resets the offset so the overlay opens fully shown rather than at a
                        // leftover drag position.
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
            // Details take precedence over tabs, so all of them are closed. Otherwise an open
            // detail page would keep covering the chosen tab.
            BottomPlayerNav(selectedTab) { tab ->
                viewModel.closePlaylistDetail()
                viewModel.closeReleaseDetail()
                viewModel.closeArtistDetail()
                selectedTabName = tab.name
            }
        }

        if (isProfileMenuOpen) {
            ProfileMenu(
                uiState,
                {
                    // The menu is closed first so the history panel is not drawn under it, and
                    // Back then has only one layer to close.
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
            )
        }

        // The badge and the menu both align TopCenter, so the badge is hidden while the menu is
        // open.
        if (uiState.offlineState.isOfflineActive && !isProfileMenuOpen) {
            OfflineStatusBadge(
                uiState.offlineState,
                Modifier
                    .align(Alignment.TopCenter)
                    .padding(top = 10.dp),
            )
        }

        // If the current track becomes null, the flag can stay true with nothing drawn. hasOverlay
        // then stays true, and the next Back only clears the flag.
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
                { track, _ -> viewModel.playTrack(track, displayedPlayback.queue) },
                viewModel::toggleLike,
                viewModel::addToPlayNext,
                viewModel::addToQueueEnd,
                viewModel::shareTrack,
                { track -> addToPlaylistTrack = track },
                uiState.offlineDownloadedTrackIds,
                uiState.offlineDownloadingTrackIds,
                canStartOfflineDownload(uiState),
                viewModel::downloadTrackForOffline,
                { artist ->
                    isFullPlayerOpen = false
                    // The overlay is closed so the artist page opened beneath it is visible.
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

        if (uiState.isListeningHistoryVisible) {
            ListeningHistoryPanel(
                uiState,
                viewModel::closeListeningHistory,
                viewModel::retryListeningHistory,
            )
        }

        addToPlaylistTrack?.let { track ->
            AddToPlaylistDialog(
                uiState.playlists,
                uiState.isPlaylistsLoading,
                viewModel::loadPlaylists,
                {
                    // The add dialog is closed before the create dialog opens. The track is
                    // carried over so the new playlist receives it.
                    addToPlaylistTrack = null
                    openCreatePlaylistDialog(track)
                },
                { playlistId ->
                    viewModel.addTrackToPlaylist(playlistId, track)
                    // The dialog closes as soon as the add is requested, without waiting for its
                    // result.
                    addToPlaylistTrack = null
                },
                { addToPlaylistTrack = null },
            )
        }

        if (isCreatePlaylistDialogOpen) {
            CreatePlaylistDialog(
                uiState.isCreatingPlaylist,
                uiState.playlistCreateError,
                { name ->
                    viewModel.createPlaylist(name, createPlaylistTrack) {
                        // The dialog closes only when createPlaylist invokes this callback. Until
                        // then it stays open and can show playlistCreateError.
                        isCreatePlaylistDialogOpen = false
                        createPlaylistTrack = null
                    }
                },
                {
                    // Dismiss is ignored while a create is in flight, so the pending track is kept
                    // until the request finishes.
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
                    viewModel.deletePlaylist(playlist) {
                        // The dialog is cleared only when deletePlaylist invokes this callback.
                        // Until then it stays open and can show playlistDeleteError.
                        deletePlaylistCandidate = null
                    }
                },
                {
                    // Dismiss is ignored while a delete is in flight.
                    if (!uiState.isDeletingPlaylist) {
                        deletePlaylistCandidate = null
                    }
                },
            )
        }
    }
}
