package cy.hexor.furumi.ui.player

import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import cy.hexor.furumi.domain.model.ConnectedCommand
import cy.hexor.furumi.domain.model.ConnectedDevicesState
import cy.hexor.furumi.domain.model.ConnectedPlaybackState
import cy.hexor.furumi.domain.model.TrackCard
import cy.hexor.furumi.domain.repository.PlayerRepository
import cy.hexor.furumi.playback.PlaybackController
import kotlinx.coroutines.launch
import kotlinx.coroutines.flow.MutableStateFlow

class PlayerViewModel(
    private val playerRepository: PlayerRepository,
    private val playbackController: PlaybackController,
) : ViewModel() {
    private var shouldClaimActiveDeviceOnReconnect = false
    private val _uiState = MutableStateFlow(PlayerUiState())

    private var wasCurrentDeviceActive = false

        private var wasControllingRemoteJam = false

        private val handledConnectedCommandIds = ArrayDeque<String>()

        private val handledConnectedCommandIdSet = mutableSetOf<String>()

        private fun applyConnectedDevicesState(
            devicesState: ConnectedDevicesState,
            pauseOnLostControl: Boolean,
        ) {
            val wasActive = wasCurrentDeviceActive
            val isActive = devicesState.isCurrentDeviceActive

            val wasControllingRemote = wasControllingRemoteJam
            val isControllingRemote = isControllingRemoteJam(devicesState)

            // Both loss checks fire only on a state change against the previous call, so repeated
            // identical states never pause twice.
            val lostControlBecauseAnotherDeviceTookActiveRole = wasActive && !isActive
            // This fires when the jam starts being controlled remotely after not being so.
            val lostControlBecauseJamSwitchedToAnotherDevice =
                !wasControllingRemote && isControllingRemote

            _uiState.value =
                _uiState.value.copy(
                    connectedDevicesState = devicesState,
                    connectedDevicesError = null,
                )

            // The previous-state flags are updated even when pauseOnLostControl is false, so a
            // later call will not see that same change again.
            wasCurrentDeviceActive = isActive
            wasControllingRemoteJam = isControllingRemote

            if (
                pauseOnLostControl &&
                (lostControlBecauseAnotherDeviceTookActiveRole || lostControlBecauseJamSwitchedToAnotherDevice) &&
                _uiState.value.playback.currentTrack != null
            ) {
                playbackController.pause()
            }
        }

            private fun searchJamInviteUsers(query: String) {
        viewModelScope.launch {
            runSearchJamInviteUsers(
                query = query,
            )
        }
    }

        // Remembers the ids of the last 128 commands so that repeated deliveries are ignored.
        private fun shouldHandleConnectedCommand(command: ConnectedCommand): Boolean {
            // A command without an id always runs and is never recorded, so it cannot be
            // deduplicated.
            val commandId = command.id ?: return true
            // add returns false when the id is already in the window, which marks a repeated
            // delivery.
            if (!handledConnectedCommandIdSet.add(commandId)) {
                return false
            }

            handledConnectedCommandIds.addLast(commandId)
            // The deque keeps arrival order for eviction and the set gives fast lookup; both must
            // stay in step. Once an id is evicted, a later delivery with that id runs again.
            while (handledConnectedCommandIds.size > 128) {
                val oldestCommandId = handledConnectedCommandIds.removeFirst()
                handledConnectedCommandIdSet.remove(oldestCommandId)
            }
            return true
        }

        private fun handleConnectedCommand(command: ConnectedCommand) {
            val payload = command.payload
            when (command.command) {
                "play_from_index",
                "play_track",
                "transfer_state",
                ->
                    payload.playbackState?.let(playbackController::playConnectedState)

                "pause" ->
                    playbackController.pause()

                "resume" ->
                    playbackController.resume()

                "next" -> {
                    // Options are applied before advancing so that next() uses the sender's
                    // shuffle and repeat settings.
                    playbackController.setOptions(
                        payload.shuffle,
                        payload.repeatMode,
                    )
                    playbackController.next()
                }

                "prev" ->
                    playbackController.previous()

                "seek" ->
                    payload.time?.let(playbackController::seekToSeconds)

                "set_volume" -> Unit

                "set_options" ->
                    playbackController.setOptions(payload.shuffle, payload.repeatMode)

                "queue_clear" ->
                    playbackController.clearQueue()

                "queue_move" -> {
                    // If either index is missing, the command is dropped.
                    val fromIndex = payload.fromIndex ?: return
                    val toIndex = payload.toIndex ?: return
                    playbackController.moveQueueItem(fromIndex, toIndex)
                }

                "queue_remove" ->
                    payload.index?.let(playbackController::removeQueueIndex)

                "queue_add_next" ->
                    playbackController.addNext(payload.tracks)

                "queue_add_end" ->
                    playbackController.addToEnd(payload.tracks)
            }
        }

        private fun activeRemoteDeviceId(): String? {
            // Offline mode or a pending claim on reconnect means playback is treated as local.
            if (_uiState.value.offlineState.isOfflineActive) return null
            if (shouldClaimActiveDeviceOnReconnect) return null
            val devicesState = _uiState.value.connectedDevicesState ?: return null
            // When controlling a remote jam, this falls back to this device's own id if no device
            // is active. Otherwise a remote id is returned only when the active device differs
            // from this one, and null means play locally.
            return if (isControllingRemoteJam(devicesState)) {
                devicesState.activeDeviceId ?: devicesState.deviceId
            } else {
                devicesState.activeDeviceId?.takeIf { it != devicesState.deviceId }
            }
        }

        private fun playbackOptionsForActiveTarget(): Pair<Boolean, String> {
            val state = _uiState.value
            val remotePlaybackState = state.connectedDevicesState?.remotePlaybackState
            // Local options are used when the target is local or no remote state has arrived yet.
            return if (activeRemoteDeviceId() == null || remotePlaybackState == null) {
                state.playback.shuffle to state.playback.repeatMode
            } else {
                remotePlaybackState.shuffle to remotePlaybackState.repeatMode
            }
        }

        private fun sendConnectedCommand(
            targetDeviceId: String,
            command: String,
            payload: ConnectedPlaybackState? = null,
            tracks: List<TrackCard> = emptyList(),
            time: Double? = null,
            volume: Double? = null,
            shuffle: Boolean? = null,
            repeatMode: String? = null,
        ) {
            viewModelScope.launch {
                val jamId = _uiState.value.connectedDevicesState?.currentJamId
                // Inside a jam the command goes to the jam instead of a single device.
                val result =
                    playerRepository.sendConnectedDeviceCommand(
                        targetDeviceId = targetDeviceId.takeIf { jamId == null },
                        jamId = jamId,
                        command = command,
                        payloadState = payload,
                        tracks = tracks,
                        time = time,
                        volume = volume,
                        shuffle = shuffle,
                        repeatMode = repeatMode,
                    )
                // Only failures touch the error; a successful send leaves any earlier error in
                // place.
                result.exceptionOrNull()?.let { throwable ->
                    _uiState.value =
                        _uiState.value.copy(
                            connectedDevicesError = throwable.message ?: "Unable to send device command",
                        )
                }
            }
        }

            private fun loadGlobalArtists(page: Int, isLoadMore: Boolean) {
        viewModelScope.launch {
            _uiState.value =
                if (isLoadMore) {
                    _uiState.value.copy(isLoadingMoreArtists = true, artistsError = null)
                } else {
                    // A fresh load assumes more pages exist until the response says otherwise.
                    _uiState.value.copy(
                        hasMoreArtists = true,
                        isLoadingArtists = true,
                        isLoadingMoreArtists = false,
                        artistsError = null,
                    )
                }
            playerRepository.getArtists(
                page = page,
                pageSize = 60,
                false,
            ).onSuccess { result ->
                val mergedArtists =
                    if (isLoadMore) {
                        // The list is read when the response arrives, so items added meanwhile are
                        // kept.
                        _uiState.value.globalArtists + result.items
                    } else {
                        // distinctBy keeps the first occurrence. For example, existing a,b merged
                        // with page b,c gives a,b,c.
                        result.items
                    }.distinctBy { it.id }

                _uiState.value =
                    _uiState.value.copy(
                        globalArtists = mergedArtists,
                        artistsTotal = result.total,
                        artistsPage = result.page,
                        hasMoreArtists = result.hasMore,
                        isLoadingArtists = false,
                        isLoadingMoreArtists = false,
                        artistsError = null,
                    )
            }.onFailure { throwable ->
                _uiState.value =
                    _uiState.value.copy(
                        isLoadingArtists = false,
                        isLoadingMoreArtists = false,
                        artistsError = throwable.message ?: "Unable to load artists",
                    )
            }
        }
    }
}
