package cy.hexor.furumi.ui.player

import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import cy.hexor.furumi.domain.model.PlaylistCard
import cy.hexor.furumi.domain.model.PlaylistDetail
import cy.hexor.furumi.domain.model.TrackCard
import cy.hexor.furumi.domain.repository.PlayerRepository
import kotlinx.coroutines.flow.MutableSharedFlow
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.launch

class PlayerViewModel(
    private val playerRepository: PlayerRepository,
) : ViewModel() {
    /**
     * One slot of extra buffer lets tryEmit hand one message to a busy collector without
     * suspending. Messages sent while nothing collects, or while that slot is full, are dropped.
     */
    private val _messageEvent = MutableSharedFlow<String>(extraBufferCapacity = 1)
    private val _uiState = MutableStateFlow(PlayerUiState())
    private val playlistDetailCache = mutableMapOf<Long, PlaylistDetail>()

    // --- offline downloads ---

    fun downloadTrackForOffline(track: TrackCard) {
        if (
            isDownloadedForOffline(_uiState.value, track) ||
            isDownloadingForOffline(_uiState.value, track)
        ) {
            return
        }

        // The offline check comes after the duplicate check, so a track that is already downloaded
        // or downloading returns silently even when offline.
        if (_uiState.value.offlineState.isOfflineActive) {
            _messageEvent.tryEmit("Downloads need an online connection")
            return
        }

        viewModelScope.launch {
            playerRepository.downloadTrackForOffline(track)
                .onSuccess {
                    _messageEvent.tryEmit("Download queued")
                }
                .onFailure { throwable ->
                    val message = throwable.message ?: "Unable to download track"
                    _uiState.value = _uiState.value.copy(errorMessage = message)
                    _messageEvent.tryEmit(message)
                }
        }
    }

    fun downloadPlaylistForOffline() {
        val playlistDetail = _uiState.value.playlistDetail ?: return
        val playlistId = playlistDetail.playlist.id
        if (_uiState.value.offlineDownloadingPlaylistIds.contains(playlistId)) {
            return
        }

        if (_uiState.value.offlineState.isOfflineActive) {
            _messageEvent.tryEmit("Downloads need an online connection")
            return
        }

        val snapshot = _uiState.value
        // Tracks already downloaded or in progress are left out, so a partly downloaded playlist
        // only queues what is missing.
        val tracksToQueue = playlistDetail.tracks.filter { track ->
            !isDownloadedForOffline(snapshot, track) && !isDownloadingForOffline(snapshot, track)
        }
        if (tracksToQueue.isEmpty()) {
            _messageEvent.tryEmit("Playlist is already downloaded")
            return
        }

        viewModelScope.launch {
            playerRepository.downloadTracksForOffline(tracksToQueue)
                .onSuccess {
                    // The playlist is marked as downloading only after the repository accepts the
                    // batch. On failure it stays unmarked, so the user can retry.
                    _uiState.value = _uiState.value.copy(
                        offlineDownloadingPlaylistIds = _uiState.value.offlineDownloadingPlaylistIds + playlistId,
                    )
                    _messageEvent.tryEmit("Playlist download queued")
                }
                .onFailure { throwable ->
                    val message = throwable.message ?: "Unable to download playlist"
                    _uiState.value = _uiState.value.copy(errorMessage = message)
                    _messageEvent.tryEmit(message)
                }
        }
    }

    fun loadPlaylists() {
        // This guard keeps a second load from running while one is in flight.
        if (_uiState.value.isPlaylistsLoading) {
            return
        }

        _uiState.value = _uiState.value.copy(
            isPlaylistsLoading = true,
            playlistsError = null,
        )

        viewModelScope.launch {
            playerRepository.getPlaylists()
                .onSuccess { playlists ->
                    _uiState.value = _uiState.value.copy(
                        playlists = playlists,
                        isPlaylistsLoading = false,
                        playlistsError = null,
                    )
                }
                .onFailure { throwable ->
                    _uiState.value = _uiState.value.copy(
                        isPlaylistsLoading = false,
                        playlistsError = throwable.message ?: "Unable to load playlists",
                    )
                }
        }
    }

    fun loadPlaylistsIfNeeded() {
        val snapshot = _uiState.value
        // An empty list counts as not loaded, so an account with no playlists fetches again on
        // each call.
        if (snapshot.playlists.isEmpty() && !snapshot.isPlaylistsLoading) {
            loadPlaylists()
        }
    }

    fun loadPlaylistPreview(playlist: PlaylistCard) {
        if (isLikesPlaylistPreview(playlist)) {
            return
        }
        val snapshot = _uiState.value
        if (
            snapshot.playlistPreviewCoverUrls.containsKey(playlist.id) ||
            snapshot.loadingPlaylistPreviewIds.contains(playlist.id)
        ) {
            return
        }

        // A cached detail gives the covers at once, with no loading mark and no fetch.
        playlistDetailCache[playlist.id]?.let { detail ->
            setPlaylistPreviewCoverUrls(playlist.id, detail.previewCoverUrls())
            return
        }

        // The id is marked as loading before the fetch starts, so repeat calls for the same
        // playlist return at the guard above instead of fetching twice.
        _uiState.value = snapshot.copy(
            loadingPlaylistPreviewIds = snapshot.loadingPlaylistPreviewIds + playlist.id,
        )
        viewModelScope.launch {
            playerRepository.getPlaylistDetail(playlist.id)
                .onSuccess { detail ->
                    playlistDetailCache[playlist.id] = detail
                    setPlaylistPreviewCoverUrls(playlist.id, detail.previewCoverUrls())
                }
                .onFailure {
                    // Failure goes through the same setter with an empty list, so failed and
                    // cover-less playlists are handled alike.
                    setPlaylistPreviewCoverUrls(playlist.id, emptyList())
                }
        }
    }

    fun clearPlaylistCreateError() {
        if (_uiState.value.playlistCreateError == null) return
        _uiState.value = _uiState.value.copy(playlistCreateError = null)
    }

    fun clearPlaylistDeleteError() {
        if (_uiState.value.playlistDeleteError == null) return
        _uiState.value = _uiState.value.copy(playlistDeleteError = null)
    }
}
