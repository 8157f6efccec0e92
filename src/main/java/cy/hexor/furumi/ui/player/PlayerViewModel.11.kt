package cy.hexor.furumi.ui.player

import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import cy.hexor.furumi.domain.model.ArtistCard
import cy.hexor.furumi.domain.model.ArtistDetail
import cy.hexor.furumi.domain.model.PlaylistDetail
import cy.hexor.furumi.domain.model.ReleaseDetail
import cy.hexor.furumi.domain.repository.PlayerRepository
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.launch

class PlayerViewModel(
    private val playerRepository: PlayerRepository,
) : ViewModel() {
    private val _uiState = MutableStateFlow(PlayerUiState())

    private var searchJob: Job? = null

    private val artistDetailCache = mutableMapOf<Long, ArtistDetail>()
    private val releaseDetailCache = mutableMapOf<Long, ReleaseDetail>()
    private val playlistDetailCache = mutableMapOf<Long, PlaylistDetail>()

    private var offlineModeRefreshJob: Job? = null
    private var offlineDownloadRefreshJob: Job? = null

    // Later sources win when the same artist id appears more than once.
    private fun cachedSearchArtistCards(): Map<Long, ArtistCard> {
        return (_uiState.value.globalArtists.associateBy { it.id } +
            _uiState.value.libraryArtists.associateBy { it.id } +
            artistDetailCache.values.map { it.artist }.associateBy { it.id })
    }

    /**
     * Runs in its own coroutine and only sets the loading flag and error; nothing cancels an
     * earlier call for another release.
     */
    private fun loadReleaseDetail(releaseId: Long) {
        viewModelScope.launch {
            _uiState.value = _uiState.value.copy(isReleaseLoading = true, releaseError = null)
            playerRepository.getReleaseDetail(releaseId)
                .onSuccess { detail ->
                    val detailWithArtwork =
                        _uiState.value.selectedRelease
                            ?.let { release -> withPreferredReleaseArtwork(detail, release) }
                            ?: detail
                    // The cache keeps the detail after the currently selected release has gone
                    // through withPreferredReleaseArtwork, not the raw repository result.
                    releaseDetailCache[releaseId] = detailWithArtwork
                    _uiState.value =
                        _uiState.value.copy(
                            selectedRelease = detailWithArtwork.release,
                            releaseDetail = detailWithArtwork,
                            isReleaseLoading = false,
                            releaseError = null,
                        )
                }
                .onFailure { error ->
                    _uiState.value =
                        _uiState.value.copy(
                            isReleaseLoading = false,
                            releaseError = error.message ?: "Unable to load release",
                        )
                }
        }
    }

    private fun loadPlaylistDetail(playlistId: Long) {
        viewModelScope.launch {
            _uiState.value = _uiState.value.copy(isPlaylistLoading = true, playlistError = null)
            playerRepository.getPlaylistDetail(playlistId)
                .onSuccess { detail ->
                    playlistDetailCache[playlistId] = detail
                    _uiState.value =
                        _uiState.value.copy(
                            selectedPlaylist = detail.playlist,
                            playlistDetail = detail,
                            isPlaylistLoading = false,
                            playlistError = null,
                        )
                    // Preview covers are set after the detail state, from the same detail.
                    setPlaylistPreviewCoverUrls(
                        playlistId = playlistId,
                        coverUrls = detail.previewCoverUrls(),
                    )
                }
                .onFailure { error ->
                    _uiState.value =
                        _uiState.value.copy(
                            isPlaylistLoading = false,
                            playlistError = error.message ?: "Unable to load playlist",
                        )
                }
        }
    }

    /**
     * These caches are keyed only by id, so they must be dropped whenever offline contents change
     * or old entries would be served.
     */
    private fun clearModeSensitiveCaches() {
        artistDetailCache.clear()
        releaseDetailCache.clear()
        playlistDetailCache.clear()
    }

    private fun refreshVisibleContentForOfflineMode() {
        offlineModeRefreshJob?.cancel()
        offlineModeRefreshJob =
            viewModelScope.launch {
                val state = _uiState.value
                // Only the first matching branch runs: playlist, then release, then artist, then
                // an already shown search, then the playlist list.
                when {
                    // The load launches its own coroutine, so cancelling offlineModeRefreshJob
                    // does not stop a load already started.
                    state.selectedPlaylist != null -> loadPlaylistDetail(state.selectedPlaylist.id)
                    state.selectedRelease != null -> loadReleaseDetail(state.selectedRelease.id)
                    state.selectedArtist != null -> loadArtistDetail(state.selectedArtist.id)
                    state.searchQuery.isNotBlank() && state.searchResults != null -> {
                        // Drops any pending search before searching again.
                        searchJob?.cancel()
                        search(state.searchQuery)
                    }
                    state.playlists.isNotEmpty() -> loadPlaylists()
                }
            }
    }

    // Restarting the delayed job coalesces bursts of download changes into one refresh.
    private fun scheduleOfflineDownloadRefresh() {
        offlineDownloadRefreshJob?.cancel()
        offlineDownloadRefreshJob =
            viewModelScope.launch {
                // For example, three changes 100 ms apart give one refresh, 350 ms after the last.
                delay(350)
                refreshAfterOfflineLibraryChange()
            }
    }

    private fun refreshAfterOfflineLibraryChange() {
        // Clear caches first so the reloads below fetch again instead of reading old entries.
        clearModeSensitiveCaches()
        _uiState.value =
            _uiState.value.copy(
                likedTracks = emptyList(),
                playlistPreviewCoverUrls = emptyMap(),
                requestedPlaylistPreviewIds = emptySet(),
            )
        loadLikedTrackIds()
        // The playlist list reloads only when no playlist is open; artist and release reload
        // independently, so several loads may run at once.
        if (_uiState.value.selectedPlaylist != null) {
            _uiState.value.selectedPlaylist?.id?.let { playlistId -> loadPlaylistDetail(playlistId) }
        } else {
            loadPlaylists()
        }
        _uiState.value.selectedArtist?.id?.let { artistId -> loadArtistDetail(artistId) }
        _uiState.value.selectedRelease?.id?.let { releaseId -> loadReleaseDetail(releaseId) }
    }

    private companion object
}
