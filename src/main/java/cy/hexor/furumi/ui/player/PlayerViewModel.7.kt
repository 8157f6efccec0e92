package cy.hexor.furumi.ui.player

import android.util.Log
import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import cy.hexor.furumi.domain.repository.PlayerRepository
import cy.hexor.furumi.playback.PlaybackController
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.launch

class PlayerViewModel(
    private val playerRepository: PlayerRepository,
    private val playbackController: PlaybackController
) : ViewModel() {

    private val _uiState = MutableStateFlow(PlayerUiState())

    private fun setPlaylistPreviewCoverUrls(playlistId: Long, coverUrls: List<String>) {
        // Duplicates are dropped before the cap of four. For example, [a, a, b, c, d, e] becomes
        // [a, b, c, d].
        val limitedUrls = coverUrls.distinct().take(4)
        val state = _uiState.value
        _uiState.value = state.copy(
            playlistPreviewCoverUrls = state.playlistPreviewCoverUrls + (playlistId to limitedUrls),
            loadingPlaylistPreviewIds = state.loadingPlaylistPreviewIds - playlistId
        )
        // Image loads start only after the URLs are in state and the playlist has left the loading
        // set.
        limitedUrls.forEach(::loadMediaImage)
    }

    private fun reportListeningHistory(
        trackId: Long,
        startedAt: Long,
        durationListened: Int,
        completed: Boolean
    ) {
        // A failed report is only logged. Nothing is retried or shown in the UI.
        viewModelScope.launch {
            playerRepository.recordListeningHistory(trackId, startedAt, durationListened, completed)
                .onSuccess {
                    Log.d("PlayerViewModel", "Recorded play history: trackId=$trackId duration=$durationListened completed=$completed")
                }
                .onFailure { error ->
                    Log.w("PlayerViewModel", "Failed to record play history: trackId=$trackId duration=$durationListened completed=$completed", error)
                }
        }
    }

    private fun loadLikedTrackIds() {
        viewModelScope.launch {
            // On failure the previously loaded liked IDs are kept unchanged.
            playerRepository.getLikedTrackIds()
                .onSuccess { likedTrackIds ->
                    _uiState.value = _uiState.value.copy(likedTrackIds = likedTrackIds)
                }
        }
    }

    private fun loadListeningHistory() {
        viewModelScope.launch {
            // The old error is cleared before the request, so a retry does not show a stale
            // message while loading.
            _uiState.value = _uiState.value.copy(
                isLoadingListeningHistory = true,
                listeningHistoryError = null
            )
            // Only the first page of 20 entries is requested.
            playerRepository.getListeningHistory(1, 20)
                .onSuccess { page ->
                    _uiState.value = _uiState.value.copy(
                        isLoadingListeningHistory = false,
                        listeningHistoryItems = page.items,
                        listeningHistoryTotal = page.total,
                        listeningHistoryError = null
                    )
                }
                .onFailure { error ->
                    _uiState.value = _uiState.value.copy(
                        isLoadingListeningHistory = false,
                        listeningHistoryError = error.message ?: "Unable to load listening history"
                    )
                }
        }
    }

    private fun observePlayback() {
        viewModelScope.launch {
            playbackController.state.collect { playbackState ->
                _uiState.update { current ->
                    val nextCoverUrl = playbackState.track?.coverUrl
                    // A cover bitmap is reused only while the URL stays the same. A new URL resets
                    // the image to Placeholder so the previous track's art is never shown.
                    val coverChanged = current.playbackTrackCoverUrl != nextCoverUrl
                    val nextCoverImageState = when {
                        nextCoverUrl == null -> NowPlayingCoverImageState.Placeholder
                        !coverChanged -> current.playbackTrackCoverImageState
                        else -> NowPlayingCoverImageState.Placeholder
                    }
                    val coverImageBitmap = if (nextCoverUrl == null || coverChanged) {
                        null
                    } else {
                        current.playbackTrackCoverImageBitmap
                    }
                    // With minimize-on-scroll enabled, the minimized bitmap is kept across
                    // emissions until the cover changes. Otherwise it mirrors the full-size
                    // bitmap.
                    val nextMinimizedCoverImageBitmap = when {
                        nextCoverUrl == null -> null
                        playbackState.minimizeOnScrollEnabled -> {
                            if (coverChanged) null else current.playbackMinimizedCoverImageBitmap
                        }
                        coverImageBitmap != null -> coverImageBitmap
                        else -> null
                    }
                    current.copy(
                        playbackTrackId = playbackState.track?.id,
                        playbackTrackTitle = playbackState.track?.title,
                        playbackTrackArtist = playbackState.track?.artist,
                        playbackTrackAlbum = playbackState.track?.album,
                        playbackTrackCodec = playbackState.track?.codec,
                        playbackTrackCoverUrl = nextCoverUrl,
                        playbackTrackCoverImageBitmap = coverImageBitmap,
                        playbackTrackCoverImageState = nextCoverImageState,
                        playbackTrackDurationSeconds = playbackState.durationSeconds,
                        playbackCurrentMediaItemIndex = playbackState.currentMediaItemIndex,
                        isPlaying = playbackState.isPlaying,
                        playbackMinimizeOnScrollEnabled = playbackState.minimizeOnScrollEnabled,
                        playbackMinimizedCoverImageBitmap = nextMinimizedCoverImageBitmap,
                        playbackMinimizedProgressFraction = if (playbackState.track?.id == null) 0f else current.playbackMinimizedProgressFraction,
                        playbackPositionSeconds = playbackState.positionSeconds,
                        playbackBufferedPositionSeconds = playbackState.bufferedPositionSeconds,
                        playbackDurationSeconds = playbackState.durationSeconds,
                        playbackIsBuffering = playbackState.isBuffering,
                        playbackError = playbackState.error
                    )
                }
            }
        }
    }

    private fun observeOfflineState() {
        viewModelScope.launch {
            playerRepository.offlineState.collect { offlineState ->
                _uiState.update { it.copy(offlineState = offlineState) }
                // Runs after the update so the fallback sync sees the new offline state.
                syncOfflineBitrateFallbackUi()
            }
        }
    }

    private fun observeOfflineDownloadQueue() {
        viewModelScope.launch {
            // Seeded before collecting so that only tracks leaving the active set after this point
            // count as finished, not every download already running.
            var previousActiveIds = playerRepository.offlineDownloadQueueState.value.activeTrackIds
            playerRepository.offlineDownloadQueueState.collect { queueState ->
                _uiState.update { it.copy(offlineDownloadQueueState = queueState) }
                // Finished means active in the last emission but not in this one. For example, {1,
                // 2, 3} before and {3} now gives {1, 2}.
                val finishedTrackIds = previousActiveIds - queueState.activeTrackIds
                previousActiveIds = queueState.activeTrackIds
                // Tracks are reloaded only when a finished download belongs to a track in the
                // current list. Downloads for unrelated tracks cause no reload.
                if (finishedTrackIds.any { trackId -> _uiState.value.tracks.any { it.id == trackId } }) {
                    loadTracks()
                }
            }
        }
    }

    private fun startConnectedDevicesPolling() {
        viewModelScope.launch {
            // Polls every 750 ms until viewModelScope is cancelled. The delay is the point where
            // cancellation ends the loop.
            while (true) {
                pollConnectedDevices()
                delay(750L)
            }
        }
    }

}
