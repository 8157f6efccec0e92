package cy.hexor.furumi.ui.player

import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import cy.hexor.furumi.domain.repository.PlayerRepository
import cy.hexor.furumi.playback.PlaybackController
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.launch

class PlayerViewModel(
    private val playerRepository: PlayerRepository,
    private val playbackController: PlaybackController,
) : ViewModel() {

    private val _uiState = MutableStateFlow(PlayerUiState())

    private var jamInviteSearchJob: Job? = null

    fun createJam() {
        viewModelScope.launch {
            playerRepository.createJam()
                .onSuccess(::applyConnectedDevicesState)
                .onFailure { error ->
                    _uiState.value = _uiState.value.copy(
                        errorMessage = error.message ?: "Unable to create jam",
                    )
                }
        }
    }

    fun joinJam(jamId: String) {
        viewModelScope.launch {
            playerRepository.joinJam(jamId)
                .onSuccess(::applyConnectedDevicesState)
                .onFailure { error ->
                    _uiState.value = _uiState.value.copy(
                        errorMessage = error.message ?: "Unable to join jam",
                    )
                }
        }
    }

    fun leaveJam(jamId: String) {
        viewModelScope.launch {
            playerRepository.leaveJam(jamId)
                .onSuccess(::applyConnectedDevicesState)
                .onFailure { error ->
                    _uiState.value = _uiState.value.copy(
                        errorMessage = error.message ?: "Unable to leave jam",
                    )
                }
        }
    }

    fun onJamInviteQueryChange(query: String) {
        val normalizedQuery = query.withoutLineBreaks()
        // Typing clears any earlier error message, and the stored query never holds line breaks.
        _uiState.value = _uiState.value.copy(
            errorMessage = null,
            jamInviteQuery = normalizedQuery,
        )
        // Cancel before the blank check, so a pending search for an older query cannot refill the
        // list after it has been cleared.
        jamInviteSearchJob?.cancel()
        if (normalizedQuery.isBlank()) {
            _uiState.value = _uiState.value.copy(
                jamInviteUsers = emptyList(),
                isLoadingJamInviteUsers = false,
            )
            return
        }

        // Debounce the search while the user is still typing.
        jamInviteSearchJob = viewModelScope.launch {
            delay(250)
            searchJamInviteUsers(normalizedQuery)
        }
    }

    fun inviteToJam(jamId: String, userId: Long) {
        viewModelScope.launch {
            playerRepository.inviteToJam(jamId, listOf(userId))
                .onSuccess { state ->
                    applyConnectedDevicesState(state)
                    // This runs after the devices state is applied, so a successful invite leaves
                    // an empty query and result list.
                    _uiState.value = _uiState.value.copy(
                        jamInviteQuery = "",
                        jamInviteUsers = emptyList(),
                    )
                }
                .onFailure { error ->
                    _uiState.value = _uiState.value.copy(
                        errorMessage = error.message ?: "Unable to invite user",
                    )
                }
        }
    }

    fun seekToPlaybackProgress(progress: Float) {
        val playbackDeviceId = activeRemoteDeviceId()
        if (playbackDeviceId != null) {
            // Without a positive remote duration, the seek is dropped because a progress fraction
            // cannot be turned into seconds.
            val durationSeconds = _uiState.value.connectedDevicesState
                ?.remotePlaybackState
                ?.durationSeconds
                ?.takeIf { it > 0.0 }
                ?: return
            // For example, progress 1.3 on a 200-second track clamps to 1.0 and seeks to 200
            // seconds, while 0.5 seeks to 100.
            val clampedProgress = progress.coerceIn(0f, 1f)
            sendConnectedCommand(
                deviceId = playbackDeviceId,
                command = "seek",
                seekPositionSeconds = clampedProgress * durationSeconds,
            )
        } else {
            // The local controller receives the unclamped progress.
            playbackController.seekToProgress(progress)
        }
    }
}
