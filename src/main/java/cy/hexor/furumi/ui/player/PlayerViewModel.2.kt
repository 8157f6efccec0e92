package cy.hexor.furumi.ui.player

import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import cy.hexor.furumi.domain.model.ConnectedPlaybackState
import cy.hexor.furumi.domain.model.TrackCard
import cy.hexor.furumi.domain.repository.PlayerRepository
import cy.hexor.furumi.playback.PlaybackController
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.launch

/**
 * Every playback command goes to the active remote device when there is one, and to the local
 * playbackController otherwise.
 */
class PlayerViewModel(
    private val playerRepository: PlayerRepository,
    private val playbackController: PlaybackController,
) : ViewModel() {
    private val _uiState = MutableStateFlow(PlayerUiState())

    /**
     * Set only when offline mode is switched off; enabling offline mode leaves it unchanged.
     */
    private var shouldClaimActiveDeviceOnReconnect = false

    fun playTrack(
        track: TrackCard,
        queue: List<TrackCard>,
        index: Int?,
    ): Boolean {
        // A track with a blank stream URL is refused only when no index is given; with an index,
        // the queue decides what plays.
        if (track.streamUrl.isBlank() && index == null) {
            return false
        }
        // The remote gets only playable tracks, and an empty queue falls back to the selected
        // track alone.
        activeRemoteDeviceId()?.let { targetDeviceId ->
            val playableQueue = queue
                .ifEmpty { listOf(track) }
                .filter { queued -> queued.streamUrl.isNotBlank() }
            // Without an explicit index, start at the selected track, or at the top if it was filtered out.
            val firstIndex = index ?: playableQueue.indexOfFirst { queued -> queued.id == track.id }.coerceAtLeast(0)
            // Shuffle, repeat and volume keep the remote's last reported values, defaulting to
            // false, "off" and 1.0 when it has reported none.
            sendConnectedCommand(
                deviceId = targetDeviceId,
                command = "play_from_index",
                state = ConnectedPlaybackState(
                    currentTrack = playableQueue.getOrNull(firstIndex) ?: track,
                    queue = playableQueue,
                    queueIndex = firstIndex,
                    positionSeconds = 0.0,
                    durationSeconds = (playableQueue.getOrNull(firstIndex) ?: track).durationSeconds?.toDouble() ?: 0.0,
                    paused = false,
                    shuffle = _uiState.value.connectedDevicesState?.remotePlaybackState?.shuffle ?: false,
                    repeatMode = _uiState.value.connectedDevicesState?.remotePlaybackState?.repeatMode ?: "off",
                    volume = _uiState.value.connectedDevicesState?.remotePlaybackState?.volume ?: 1.0,
                ),
            )
            return true
        }
        // The local path gets the queue unfiltered, with nothing dropped for blank stream URLs.
        if (index != null) {
            playbackController.playQueue(queue, index)
        } else {
            playbackController.playTrack(track, queue)
        }
        return true
    }

    fun playArtistTracks(shuffle: Boolean = false): Boolean {
        val artistDetail = _uiState.value.artistDetail ?: return false
        // Featured tracks are used only when there are no top tracks.
        val tracks = artistDetail.topTracks.ifEmpty { artistDetail.featuredTracks }.filter { it.streamUrl.isNotBlank() }
        // With shuffle on, the list is both reordered here and sent with the shuffle flag set.
        return playTracks(
            tracks = if (shuffle) tracks.shuffled() else tracks,
            shuffle = shuffle,
        )
    }

    fun playReleaseTracks(shuffle: Boolean = false): Boolean {
        val releaseTracks = _uiState.value.releaseDetail?.tracks.orEmpty().filter { it.streamUrl.isNotBlank() }
        return playTracks(
            tracks = if (shuffle) releaseTracks.shuffled() else releaseTracks,
            shuffle = shuffle,
        )
    }

    fun playPlaylistTracks(shuffle: Boolean = false): Boolean {
        val playlistTracks = _uiState.value.playlistDetail?.tracks.orEmpty().filter { it.streamUrl.isNotBlank() }
        return playTracks(
            tracks = if (shuffle) playlistTracks.shuffled() else playlistTracks,
            shuffle = shuffle,
        )
    }

    /**
     * Returns false when nothing is playable, so callers can tell that nothing started.
     */
    private fun playTracks(tracks: List<TrackCard>, shuffle: Boolean = false): Boolean {
        if (tracks.isEmpty()) {
            return false
        }
        // Playback always starts at index 0, and shuffle comes from the argument rather than the
        // remote's state.
        activeRemoteDeviceId()?.let { targetDeviceId ->
            sendConnectedCommand(
                deviceId = targetDeviceId,
                command = "play_track",
                state = ConnectedPlaybackState(
                    currentTrack = tracks.first(),
                    queue = tracks,
                    queueIndex = 0,
                    positionSeconds = 0.0,
                    durationSeconds = tracks.first().durationSeconds?.toDouble() ?: 0.0,
                    paused = false,
                    shuffle = shuffle,
                    repeatMode = _uiState.value.connectedDevicesState?.remotePlaybackState?.repeatMode ?: "off",
                    volume = _uiState.value.connectedDevicesState?.remotePlaybackState?.volume ?: 1.0,
                ),
            )
            return true
        }
        playbackController.playQueue(tracks)
        return true
    }

    fun togglePlayPause() {
        activeRemoteDeviceId()?.let { targetDeviceId ->
            val remoteState = _uiState.value.connectedDevicesState?.remotePlaybackState
            sendConnectedCommand(
                deviceId = targetDeviceId,
                command = if (remoteState?.paused == true) "resume" else "pause",
            )
            return
        }
        playbackController.togglePlayPause()
    }

    fun toggleShuffle() {
        // Options are read from the active target, so a remote toggle flips the remote's current
        // shuffle, not the local one.
        val (currentShuffle, currentRepeatMode) = playbackOptionsForActiveTarget()
        val nextShuffle = !currentShuffle
        // The remote command carries both options, so the unchanged repeat mode is sent as well.
        activeRemoteDeviceId()?.let { targetDeviceId ->
            sendConnectedCommand(
                deviceId = targetDeviceId,
                command = "set_options",
                shuffle = nextShuffle,
                repeatMode = currentRepeatMode,
            )
            return
        }
        playbackController.setOptions(shuffle = nextShuffle, repeatMode = null)
    }

    fun cycleRepeatMode() {
        val (currentShuffle, currentRepeatMode) = playbackOptionsForActiveTarget()
        val nextRepeat = nextPlaybackRepeatMode(currentRepeatMode)
        // The current shuffle is sent alongside the new repeat mode.
        activeRemoteDeviceId()?.let { targetDeviceId ->
            sendConnectedCommand(
                deviceId = targetDeviceId,
                command = "set_options",
                shuffle = currentShuffle,
                repeatMode = nextRepeat,
            )
            return
        }
        playbackController.setOptions(shuffle = null, repeatMode = nextRepeat)
    }

    fun nextTrack() {
        activeRemoteDeviceId()?.let { targetDeviceId ->
            val remoteState = _uiState.value.connectedDevicesState?.remotePlaybackState
            sendConnectedCommand(
                deviceId = targetDeviceId,
                command = "next",
                shuffle = remoteState?.shuffle,
                repeatMode = remoteState?.repeatMode,
            )
            return
        }
        playbackController.next()
    }

    fun previousTrack() {
        activeRemoteDeviceId()?.let { targetDeviceId ->
            sendConnectedCommand(
                deviceId = targetDeviceId,
                command = "prev",
            )
            return
        }
        playbackController.previous()
    }

    fun setActiveDevice(deviceId: String) {
        // Switching devices is ignored while offline mode is active.
        if (_uiState.value.offlineState.isOfflineActive) {
            return
        }
        viewModelScope.launch {
            playerRepository.setActiveDevice(deviceId)
                .onSuccess { state ->
                    applyConnectedDevicesState(state)
                }.onFailure { error ->
                    _uiState.value = _uiState.value.copy(
                        error = error.message ?: "Unable to switch active device",
                    )
                }
        }
    }

    fun setOfflineModeEnabled(enabled: Boolean) {
        playerRepository.setOfflineModeEnabled(enabled)
        // Turning offline mode off only sets the flag and starts no sync.
        if (!enabled) {
            shouldClaimActiveDeviceOnReconnect = true
            return
        }
        // Entering offline mode drops the connected-devices state and any error before syncing.
        _uiState.value = _uiState.value.copy(
            connectedDevicesState = null,
            error = null,
        )
        syncOfflineLibrary()
    }

    fun setSaveListenedTracksEnabled(enabled: Boolean) {
        playerRepository.setSaveListenedTracksEnabled(enabled)
        // Only turning this on starts a sync.
        if (enabled) {
            syncOfflineLibrary()
        }
    }

    fun setOfflineStorageLimit(limitBytes: Long) {
        playerRepository.setOfflineStorageLimit(limitBytes)
    }

    fun syncOfflineLibrary() {
        // A second sync is not started while one is in progress.
        if (_uiState.value.offlineState.isSyncing) {
            return
        }
        viewModelScope.launch {
            // The library is refreshed only after a successful sync.
            playerRepository.syncOfflineLibrary().onSuccess {
                refreshAfterOfflineLibraryChange()
            }
        }
    }

    fun clearOfflineCache() {
        viewModelScope.launch {
            playerRepository.clearOfflineCache().onSuccess {
                refreshAfterOfflineLibraryChange()
            }
        }
    }
}
