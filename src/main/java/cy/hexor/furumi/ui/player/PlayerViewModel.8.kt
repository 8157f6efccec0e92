package cy.hexor.furumi.ui.player

import androidx.lifecycle.ViewModel
import cy.hexor.furumi.domain.model.ConnectedDevicesState
import cy.hexor.furumi.domain.repository.PlayerRepository
import kotlinx.coroutines.flow.MutableStateFlow

class PlayerViewModel(
    internal val playerRepository: PlayerRepository,
) : ViewModel() {
    private val _uiState = MutableStateFlow(PlayerUiState())

    private var hasResolvedStartupActiveDevice = false
    private var shouldClaimActiveDeviceOnReconnect = false

    private suspend fun pollConnectedDevices() {
        val currentState = _uiState.value
        // Offline mode skips polling entirely, leaving the connected state untouched.
        if (currentState.offlineState.settings.offlineModeEnabled) return

        // Read once from the state before this poll: while a reconnect claim is pending or the
        // network fallback is in use, this device claims the active role instead of obeying remote
        // commands.
        val shouldPublishSnapshot = shouldClaimActiveDeviceOnReconnect || currentState.offlineState.isUsingNetworkFallback
        val isCurrentDeviceActive = currentState.connectedDevicesState?.isCurrentDeviceActive == true
        // Local playback is only reported while this device is active and not following a remote jam.
        val playbackState = if (isCurrentDeviceActive && !isControllingRemoteJam(currentState.connectedDevicesState)) {
            toConnectedPlaybackState(currentState.playback)
        } else {
            null
        }
        playerRepository.pollConnectedDevice(
            playbackState,
            currentState.connectedDevicesState?.currentJamId,
        ).fold(
            onSuccess = { (connectedState, commands) ->
                val nextConnectedState = if (shouldPublishSnapshot) {
                    claimCurrentDeviceActive(connectedState)
                } else {
                    resolveStartupActiveDevice(connectedState)
                }
                applyConnectedDevicesState(
                    devicesState = nextConnectedState,
                    pauseOnLostControl = !shouldPublishSnapshot,
                )
                if (!shouldPublishSnapshot) {
                    // Remote commands are dropped during a claim so they cannot override the local
                    // playback being pushed.
                    commands.forEach { command ->
                        if (shouldHandleConnectedCommand(command)) {
                            handleConnectedCommand(command)
                        }
                    }
                }
            },
            onFailure = { throwable ->
                _uiState.value = _uiState.value.copy(
                    errorMessage = throwable.message ?: "Unable to poll connected devices",
                )
            },
        )
    }

    private suspend fun resolveStartupActiveDevice(
        devicesState: ConnectedDevicesState,
    ): ConnectedDevicesState {
        if (hasResolvedStartupActiveDevice) return devicesState

        // Set before the check and the request, so startup resolution runs at most once even if
        // setActiveDevice fails.
        hasResolvedStartupActiveDevice = true
        if (!shouldCurrentDeviceBecomeActiveOnStartup(devicesState)) {
            return devicesState
        }

        return playerRepository.setActiveDevice(devicesState.deviceId).fold(
            onSuccess = { it },
            onFailure = { throwable ->
                _uiState.value = _uiState.value.copy(
                    errorMessage = throwable.message ?: "Unable to switch active device",
                )
                devicesState
            },
        )
    }

    private suspend fun claimCurrentDeviceActive(
        devicesState: ConnectedDevicesState,
    ): ConnectedDevicesState {
        val claimedDevicesState = if (devicesState.isCurrentDeviceActive) {
            devicesState
        } else {
            // On failure the non-local return leaves claimCurrentDeviceActive without pushing
            // playback and without clearing the reconnect flag, so the next poll retries the
            // claim.
            playerRepository.setActiveDevice(devicesState.deviceId).fold(
                onSuccess = { it },
                onFailure = { throwable ->
                    _uiState.value = _uiState.value.copy(
                        errorMessage = throwable.message ?: "Unable to switch active device",
                    )
                    return devicesState
                },
            )
        }

        val (syncedState, syncSucceeded) = pushLocalPlaybackStateAfterReconnect(claimedDevicesState)
        if (syncSucceeded) {
            // Cleared only after the local playback state has been pushed; a failed push keeps the
            // claim pending for the next poll.
            shouldClaimActiveDeviceOnReconnect = false
        }
        return syncedState
    }

    private suspend fun pushLocalPlaybackStateAfterReconnect(
        devicesState: ConnectedDevicesState,
    ): Pair<ConnectedDevicesState, Boolean> {
        // With no local playback there is nothing to push, which counts as a successful sync.
        val playbackState = toConnectedPlaybackState(_uiState.value.playback)
            ?: return devicesState to true

        return playerRepository.pollConnectedDevice(
            playbackState,
            devicesState.currentJamId,
        ).fold(
            onSuccess = { (syncedDevicesState, _) ->
                syncedDevicesState to true
            },
            onFailure = { throwable ->
                _uiState.value = _uiState.value.copy(
                    errorMessage = throwable.message ?: "Unable to sync playback state",
                )
                devicesState to false
            },
        )
    }

}
