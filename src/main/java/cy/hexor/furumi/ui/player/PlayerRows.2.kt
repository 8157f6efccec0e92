package cy.hexor.furumi.ui.player

import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import cy.hexor.furumi.domain.model.TrackCard

// Helpers for the artist detail track row: reading and setting its menu-expanded state, and
// the menu item callbacks that collapse the menu and invoke their handler.
private fun isMenuExpanded(menuExpanded: State<Boolean>): Boolean = menuExpanded.value

// Setting it true opens the options menu; false collapses it.
private fun setMenuExpanded(menuExpanded: MutableState<Boolean>, expanded: Boolean) {
    // Writing this Compose state makes anything that read it through isMenuExpanded recompose,
    // which is how the menu opens or closes.
    menuExpanded.value = expanded
}

// Tapping the row body hands the track to the click handler.
private fun invokeTrackClick(onTrackClick: (TrackCard) -> Unit, track: TrackCard) = onTrackClick(track)

// Opens the options menu.
private fun expandMenu(menuExpanded: MutableState<Boolean>) = setMenuExpanded(menuExpanded, true)

// Each menu item collapses the menu and then runs its handler.
private fun collapseMenu(menuExpanded: MutableState<Boolean>) = setMenuExpanded(menuExpanded, false)
private fun toggleLikeAndCollapse(onToggleLike: () -> Unit, menuExpanded: MutableState<Boolean>) {
    // The menu is collapsed before the handler runs, so it is already closed if the handler throws
    // or opens other UI.
    setMenuExpanded(menuExpanded, false)
    onToggleLike()
}
/**
 * Same collapse-then-handle order as above; the wrappers below repeat it.
 */
private fun playNextAndCollapse(onPlayNext: () -> Unit, menuExpanded: MutableState<Boolean>) {
    setMenuExpanded(menuExpanded, false)
    onPlayNext()
}
private fun playLastAndCollapse(onPlayLast: () -> Unit, menuExpanded: MutableState<Boolean>) {
    setMenuExpanded(menuExpanded, false)
    onPlayLast()
}
private fun shareAndCollapse(onShare: () -> Unit, menuExpanded: MutableState<Boolean>) {
    setMenuExpanded(menuExpanded, false)
    onShare()
}
private fun addToPlaylistAndCollapse(onAddToPlaylist: () -> Unit, menuExpanded: MutableState<Boolean>) {
    setMenuExpanded(menuExpanded, false)
    onAddToPlaylist()
}
private fun downloadForOfflineAndCollapse(onDownloadForOffline: () -> Unit, menuExpanded: MutableState<Boolean>) {
    setMenuExpanded(menuExpanded, false)
    onDownloadForOffline()
}
