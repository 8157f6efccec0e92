package cy.hexor.furumi.ui.player

import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import cy.hexor.furumi.domain.model.PlaylistCard
import cy.hexor.furumi.domain.model.PlaylistDetail
import cy.hexor.furumi.domain.repository.PlayerRepository
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.launch

class PlayerViewModel(
    private val playerRepository: PlayerRepository,
) : ViewModel() {
    /**
     * Keyed by playlist id; entries are removed whenever that playlist's tracks change or it is
     * deleted.
     */
    private val playlistDetailCache = mutableMapOf<Long, PlaylistDetail>()

    private val _uiState = MutableStateFlow(PlayerUiState())

    fun createPlaylist(title: String, trackIdToAdd: Long?, onCreated: () -> Unit) {
        // A title of "  Mix " is sent as "Mix".
        val playlistTitle = title.trim()
        if (playlistTitle.isBlank()) {
            _uiState.value = _uiState.value.copy(createPlaylistError = "Playlist name is required")
            return
        }
        // Checked after the blank-name check, so an empty name still reports an error while a
        // create is in flight.
        if (_uiState.value.isCreatingPlaylist) return

        // The flag is set before launching, so a second tap before the coroutine starts returns at
        // the guard above.
        _uiState.value = _uiState.value.copy(isCreatingPlaylist = true, createPlaylistError = null)
        viewModelScope.launch {
            playerRepository.createPlaylist(playlistTitle)
                .onSuccess { playlist ->
                    if (trackIdToAdd == null) {
                        addPlaylistToState(playlist)
                        _uiState.value = _uiState.value.copy(isCreatingPlaylist = false, createPlaylistError = null)
                        onCreated()
                    } else {
                        playerRepository.addTracksToPlaylist(
                            playlistId = playlist.id,
                            trackIds = listOf(trackIdToAdd),
                        ).onSuccess {
                            // The count is bumped locally by one rather than reloaded, and the
                            // cached detail is dropped so the next detail load fetches the new
                            // track list.
                            addPlaylistToState(playlist.copy(trackCount = playlist.trackCount + 1))
                            playlistDetailCache.remove(playlist.id)
                            _uiState.value = _uiState.value.copy(isCreatingPlaylist = false, createPlaylistError = null)
                            onCreated()
                        }.onFailure { error ->
                            addPlaylistToState(playlist)
                            // The playlist already exists on the server here, so it is still added
                            // to the list; onCreated is not called, which leaves the caller
                            // showing the error.
                            _uiState.value = _uiState.value.copy(
                                createPlaylistError = error.message
                                    ?: "Playlist was created, but the track could not be added",
                                isCreatingPlaylist = false,
                            )
                        }
                    }
                }
                .onFailure { error ->
                    _uiState.value = _uiState.value.copy(
                        createPlaylistError = error.message ?: "Unable to create playlist",
                        isCreatingPlaylist = false,
                    )
                }
        }
    }

    fun deletePlaylist(playlist: PlaylistCard, onDeleted: () -> Unit = {}) {
        // Playlists that fail this check are ignored silently; no error is set.
        if (!canDeleteUserPlaylist(playlist)) return
        if (_uiState.value.isDeletingPlaylist) return

        _uiState.value = _uiState.value.copy(isDeletingPlaylist = true, deletePlaylistError = null)
        viewModelScope.launch {
            playerRepository.deletePlaylist(playlist.id)
                .onSuccess {
                    playlistDetailCache.remove(playlist.id)
                    // Selection and detail are cleared whichever playlist was selected.
                    _uiState.value = _uiState.value.copy(
                        playlists = _uiState.value.playlists.filterNot { it.id == playlist.id },
                        playlistPreviewCoverUrls = _uiState.value.playlistPreviewCoverUrls - playlist.id,
                        loadingPlaylistPreviewIds = _uiState.value.loadingPlaylistPreviewIds - playlist.id,
                        isDeletingPlaylist = false,
                        deletePlaylistError = null,
                        selectedPlaylist = null,
                        selectedPlaylistDetail = null,
                        isLoadingPlaylistDetail = false,
                        playlistDetailError = null,
                    )
                    onDeleted()
                }
                .onFailure { error ->
                    _uiState.value = _uiState.value.copy(
                        deletePlaylistError = error.message ?: "Unable to delete playlist",
                        isDeletingPlaylist = false,
                    )
                }
        }
    }

    /**
     * There is no in-flight guard here; each successful call adds one to the count.
     */
    fun addTrackToPlaylist(trackId: Long, playlistId: Long) {
        viewModelScope.launch {
            playerRepository.addTracksToPlaylist(
                playlistId = playlistId,
                trackIds = listOf(trackId),
            ).onSuccess {
                incrementPlaylistTrackCount(playlistId)
                playlistDetailCache.remove(playlistId)
            }.onFailure { error ->
                _uiState.value = _uiState.value.copy(
                    addToPlaylistError = error.message ?: "Unable to add track to playlist",
                )
            }
        }
    }

    /**
     * Puts the playlist first and drops any entry with the same id, so a repeated id never appears
     * twice.
     */
    private fun addPlaylistToState(playlist: PlaylistCard) {
        _uiState.value = _uiState.value.copy(
            playlists = listOf(playlist) + _uiState.value.playlists.filterNot { it.id == playlist.id },
        )
    }

    /**
     * Does nothing when no playlist has this id.
     */
    private fun incrementPlaylistTrackCount(playlistId: Long) {
        _uiState.value = _uiState.value.copy(
            playlists = _uiState.value.playlists.map { playlist ->
                if (playlist.id == playlistId) {
                    playlist.copy(trackCount = playlist.trackCount + 1)
                } else {
                    playlist
                }
            },
        )
    }
}
