/*
 * Turns each emitted download-queue state into UI state. Tracks that left the active set without
 * failing join the downloaded set, and the active set replaces the downloading set. The open
 * playlist counts as downloading while any of its tracks is active.
 */
package cy.hexor.furumi.ui.player

import cy.hexor.furumi.domain.model.OfflineDownloadQueueState

import kotlinx.coroutines.flow.FlowCollector

internal class OfflineDownloadQueueCollector(
    private var previousActiveTrackIds: Set<Long>,
    private val viewModel: PlayerViewModel,
) : FlowCollector<OfflineDownloadQueueState> {

    override suspend fun emit(value: OfflineDownloadQueueState) {
        val queueState = value
        // Example: previous {1,2,3}, active {3}, failed {2} gives completed {1}.
        val completedTrackIds = previousActiveTrackIds - queueState.activeTrackIds - queueState.failedTrackIds
        val activePlaylistIds = viewModel._uiState.value.playlistDetail
            ?.takeIf { detail -> detail.tracks.any { track -> track.id in queueState.activeTrackIds } }
            ?.let { detail -> setOf(detail.playlist.id) }
            .orEmpty()
        viewModel._uiState.value = viewModel._uiState.value.copy(
            offlineDownloadedTrackIds = viewModel._uiState.value.offlineDownloadedTrackIds + completedTrackIds,
            offlineDownloadingTrackIds = queueState.activeTrackIds,
            offlineDownloadingPlaylistIds = activePlaylistIds,
            offlineDownloadError = queueState.lastError,
        )
        // A refresh is scheduled only when at least one track finished.
        if (completedTrackIds.isNotEmpty()) {
            viewModel.scheduleOfflineDownloadRefresh()
        }
        // This is updated after completions are computed, so the next emission is compared with
        // this one.
        previousActiveTrackIds = queueState.activeTrackIds
    }
}
