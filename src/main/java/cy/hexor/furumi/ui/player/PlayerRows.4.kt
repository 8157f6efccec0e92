package cy.hexor.furumi.ui.player

import androidx.compose.runtime.MutableState
import cy.hexor.furumi.domain.model.TrackCard

// Helpers for a release track row: forwarding a click on the row, reading and writing the
// expanded flag of its overflow menu, and the menu handlers that close the menu and then
// call the row's callbacks.

private var MutableState<Boolean>.isMenuExpanded: Boolean
    get() = value
    set(newValue) { value = newValue }

private fun clickTrack(onTrackClick: (TrackCard) -> Unit, track: TrackCard) { onTrackClick(track) }

private fun openMenu(menuExpanded: MutableState<Boolean>) { menuExpanded.isMenuExpanded = true }
private fun closeMenu(menuExpanded: MutableState<Boolean>) { menuExpanded.isMenuExpanded = false }

private fun toggleLikeAndCloseMenu(onToggleLike: () -> Unit, menuExpanded: MutableState<Boolean>) {
    // The flag is cleared before the callback runs, so the menu is closed even if the callback
    // throws. A callback that sets the flag back to true leaves the menu open.
    menuExpanded.isMenuExpanded = false; onToggleLike()
}

/**
 * Same order as the like handler: close first, then call onPlayNext. The other handlers below
 * follow it too.
 */
private fun playNextAndCloseMenu(onPlayNext: () -> Unit, menuExpanded: MutableState<Boolean>) {
    menuExpanded.isMenuExpanded = false; onPlayNext()
}

private fun playLastAndCloseMenu(onPlayLast: () -> Unit, menuExpanded: MutableState<Boolean>) {
    menuExpanded.isMenuExpanded = false; onPlayLast()
}

private fun shareAndCloseMenu(onShare: () -> Unit, menuExpanded: MutableState<Boolean>) {
    menuExpanded.isMenuExpanded = false; onShare()
}

private fun addToPlaylistAndCloseMenu(onAddToPlaylist: () -> Unit, menuExpanded: MutableState<Boolean>) {
    menuExpanded.isMenuExpanded = false; onAddToPlaylist()
}

private fun downloadForOfflineAndCloseMenu(onDownloadForOffline: () -> Unit, menuExpanded: MutableState<Boolean>) {
    menuExpanded.isMenuExpanded = false; onDownloadForOffline()
}
