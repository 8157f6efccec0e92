/*
 * Applies each offline-state emission to the UI state and drops connected-device state and its
 * error while offline mode is enabled. A change in offline activity triggers cache clearing and a
 * content refresh.
 */
package cy.hexor.furumi.ui.player

import cy.hexor.furumi.domain.model.OfflineState

import kotlinx.coroutines.flow.FlowCollector

internal class OfflineStateCollector(
    private val viewModel: PlayerViewModel,
) : FlowCollector<OfflineState> {

    override suspend fun emit(value: OfflineState) {
        val offlineState = value
        val previousState = viewModel._uiState.value
        val wasOfflineActive = previousState.offlineState.isOfflineActive
        if (wasOfflineActive && !offlineState.isOfflineActive) {
            // Going from offline-active to not active flags the view model to claim the active
            // device on reconnect.
            viewModel.shouldClaimActiveDeviceOnReconnect = true
        }
        viewModel._uiState.value = previousState.copy(
            offlineState = offlineState,
            connectedDevicesState = previousState.connectedDevicesState.takeIf {
                !offlineState.settings.offlineModeEnabled
            },
            connectedDevicesError = previousState.connectedDevicesError.takeIf {
                !offlineState.settings.offlineModeEnabled
            },
        )
        // This runs only when isOfflineActive changes. Caches are cleared before visible content
        // is refreshed.
        if (wasOfflineActive != offlineState.isOfflineActive) {
            viewModel.clearModeSensitiveCaches()
            viewModel.refreshVisibleContentForOfflineMode()
        }
    }
}
