package cy.hexor.furumi.ui.player

import androidx.compose.runtime.MutableState
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.drawWithContent
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.drawscope.ContentDrawScope
import cy.hexor.furumi.domain.model.TrackCard

private fun isQueueMenuExpanded(menuExpanded: MutableState<Boolean>): Boolean = menuExpanded.value

private fun setQueueMenuExpanded(menuExpanded: MutableState<Boolean>, expanded: Boolean) {
    menuExpanded.value = expanded
}

// Dims a queue row's content once its track has been played.
private fun ContentDrawScope.drawQueueRowContent(isPlayed: Boolean) {
    drawContent()
    if (isPlayed) {
        drawRect(Color.Black.copy(alpha = 0.3f))
    }
}

private fun openQueueMenu(menuExpanded: MutableState<Boolean>) {
    setQueueMenuExpanded(menuExpanded, true)
}

private fun closeQueueMenu(menuExpanded: MutableState<Boolean>) {
    setQueueMenuExpanded(menuExpanded, false)
}

private fun toggleLikeAndClose(onToggleLike: () -> Unit, menuExpanded: MutableState<Boolean>) {
    // The menu state is set to closed before the action runs, so the menu stays closed even if the
    // action throws.
    closeQueueMenu(menuExpanded)
    onToggleLike()
}

private fun playNextAndClose(onPlayNext: () -> Unit, menuExpanded: MutableState<Boolean>) {
    closeQueueMenu(menuExpanded)
    onPlayNext()
}

private fun playLastAndClose(onPlayLast: () -> Unit, menuExpanded: MutableState<Boolean>) {
    closeQueueMenu(menuExpanded)
    onPlayLast()
}

private fun shareAndClose(onShare: () -> Unit, menuExpanded: MutableState<Boolean>) {
    closeQueueMenu(menuExpanded)
    onShare()
}

private fun addToPlaylistAndClose(onAddToPlaylist: () -> Unit, menuExpanded: MutableState<Boolean>) {
    closeQueueMenu(menuExpanded)
    onAddToPlaylist()
}

/**
 * Either a cached audio file or membership in the downloaded set is enough.
 */
fun PlayerUiState.isDownloadedForOffline(track: TrackCard): Boolean =
    track.isAudioCached ||
        track.id in offlineDownloadedTrackIds

fun PlayerUiState.isDownloadingForOffline(track: TrackCard): Boolean =
    track.id in offlineDownloadingTrackIds

fun PlayerUiState.canStartOfflineDownload(): Boolean = !offlineState.isOfflineActive

private fun downloadForOfflineAndClose(onDownloadForOffline: () -> Unit, menuExpanded: MutableState<Boolean>) {
    closeQueueMenu(menuExpanded)
    onDownloadForOffline()
}

/**
 * Blank covers both empty and whitespace-only URLs.
 */
private fun TrackCard.isUnavailableForPlayback(): Boolean = streamUrl.isBlank()

private fun Modifier.unavailableTrackArtworkOverlay(isUnavailable: Boolean): Modifier =
    if (!isUnavailable) {
        // The modifier is returned unchanged, so available tracks add no draw step.
        this
    } else {
        drawWithContent {
            // Content is drawn first so the overlay paints over the artwork; reversing the order
            // would hide the overlay.
            drawContent()
            // This overlay is darker than the 0.3 alpha used for played queue rows.
            drawRect(Color.Black.copy(alpha = 0.44f))
        }
    }
