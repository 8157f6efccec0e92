package cy.hexor.furumi.ui.player

import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import cy.hexor.furumi.data.repository.MediaImageLoader
import cy.hexor.furumi.domain.model.TrackCard
import cy.hexor.furumi.domain.repository.AuthRepository
import cy.hexor.furumi.domain.repository.PlayerRepository
import cy.hexor.furumi.playback.PlaybackController
import kotlinx.coroutines.flow.MutableSharedFlow
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.launch

class PlayerViewModel(
    private val authRepository: AuthRepository,
    private val playerRepository: PlayerRepository,
    private val mediaImageLoader: MediaImageLoader,
    private val playbackController: PlaybackController,
) : ViewModel() {
    private val _shareEvent = MutableSharedFlow<String>()
    private val _uiState = MutableStateFlow(PlayerUiState())

    fun loadMediaImage(url: String?) {
        // Null or blank URLs are ignored, so no empty key ever enters the image map or the loading
        // set.
        val imageUrl = url?.takeIf { it.isNotBlank() } ?: return
        val state = _uiState.value
        // Skip URLs that are already loaded or being loaded, so each URL has at most one request
        // in flight.
        if (state.mediaImages.containsKey(imageUrl) || imageUrl in state.loadingMediaImageUrls) return
        // Reuse an already loaded bitmap for an equivalent URL instead of loading it again.
        val equivalentBitmap = findEquivalentMediaImage(state.mediaImages, imageUrl)
        if (equivalentBitmap != null) {
            _uiState.value = state.copy(mediaImages = state.mediaImages + (imageUrl to equivalentBitmap))
            return
        }
        _uiState.value = state.copy(loadingMediaImageUrls = state.loadingMediaImageUrls + imageUrl)
        viewModelScope.launch {
            // State is re-read after the suspending load because other updates may have landed
            // meanwhile; copying the earlier snapshot would discard them.
            mediaImageLoader.load(imageUrl).onSuccess { bitmap ->
                val value = _uiState.value
                _uiState.value = value.copy(mediaImages = value.mediaImages + (imageUrl to bitmap))
            }
            // The loading flag is cleared on both success and failure. A failed URL stays out of
            // the map, so a later call tries it again.
            val currentState = _uiState.value
            _uiState.value = currentState.copy(
                loadingMediaImageUrls = currentState.loadingMediaImageUrls - imageUrl
            )
        }
    }

    fun openListeningHistory() {
        _uiState.value = _uiState.value.copy(isListeningHistoryVisible = true)
        // Only loads when nothing is shown and no load is running. Retry loads without this check.
        if (_uiState.value.listeningHistory.isEmpty() && !_uiState.value.isListeningHistoryLoading) {
            loadListeningHistory()
        }
    }

    fun closeListeningHistory() {
        _uiState.value = _uiState.value.copy(isListeningHistoryVisible = false)
    }

    fun retryListeningHistory() {
        loadListeningHistory()
    }

    fun logout() {
        // Repeated taps are ignored while a logout is running.
        if (_uiState.value.isLoggingOut) return
        viewModelScope.launch {
            _uiState.value = _uiState.value.copy(isLoggingOut = true)
            authRepository.logout()
            _uiState.value = _uiState.value.copy(isLoggingOut = false, isLoggedOut = true)
        }
    }

    fun toggleLike(trackId: Long) {
        val current = _uiState.value.likedTrackIds
        // Update optimistically, then apply the server result or restore the previous set on failure.
        val optimistic = if (trackId in current) current - trackId else current + trackId
        _uiState.value = _uiState.value.copy(likedTrackIds = optimistic)
        viewModelScope.launch {
            playerRepository.toggleLike(trackId)
                .onSuccess { liked ->
                    val likedTrackIds = if (liked) {
                        _uiState.value.likedTrackIds + trackId
                    } else {
                        _uiState.value.likedTrackIds - trackId
                    }
                    _uiState.value = _uiState.value.copy(likedTrackIds = likedTrackIds)
                }
                .onFailure {
                    // Restores the set captured before the optimistic change.
                    _uiState.value = _uiState.value.copy(likedTrackIds = current)
                }
        }
    }

    fun isTrackLiked(trackId: Long): Boolean {
        return _uiState.value.likedTrackIds.contains(trackId)
    }

    fun addToPlayNext(track: TrackCard) {
        val deviceId = activeRemoteDeviceId()
        // When a remote device is active, the command goes there and the local queue is not
        // changed.
        if (deviceId != null) {
            sendConnectedCommand(deviceId, "queue_add_next", tracks = listOf(track))
            return
        }
        playbackController.addNext(track)
    }

    fun addToQueueEnd(track: TrackCard) {
        val deviceId = activeRemoteDeviceId()
        if (deviceId != null) {
            sendConnectedCommand(deviceId, "queue_add_end", tracks = listOf(track))
            return
        }
        playbackController.addToEnd(track)
    }

    fun shareTrack(track: TrackCard) {
        viewModelScope.launch {
            playerRepository.shareTrack(track.id, track.title).onSuccess { link ->
                _shareEvent.tryEmit(link)
            }
        }
    }
}
