/*
 * Copies each emitted playback state into the UI state's playback field and leaves the other
 * fields unchanged.
 */
package cy.hexor.furumi.ui.player

import cy.hexor.furumi.playback.AudioPlaybackState

import kotlinx.coroutines.flow.FlowCollector

internal class PlaybackStateCollector(
    private val viewModel: PlayerViewModel,
) : FlowCollector<AudioPlaybackState> {

    override suspend fun emit(value: AudioPlaybackState) {
        viewModel._uiState.value = viewModel._uiState.value.copy(playback = value)
    }
}
