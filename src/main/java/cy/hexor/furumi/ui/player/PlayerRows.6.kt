package cy.hexor.furumi.ui.player

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import cy.hexor.furumi.domain.model.PlaylistCard
import cy.hexor.furumi.domain.model.TrackCard
import cy.hexor.furumi.ui.theme.FurumiTextMuted
import androidx.compose.ui.unit.dp

/**
 * Reading the value inside composition subscribes the caller to later changes of the menu state.
 */
private fun isMenuExpanded(
    menuExpanded: MutableState<Boolean>,
) = menuExpanded.value

private fun setMenuExpanded(
    menuExpanded: MutableState<Boolean>,
    value: Boolean,
) {
    // Both opening and closing go through this one write, so every path changes the same state
    // object.
    menuExpanded.value = value
}

/**
 * Only forwards the track; it leaves the menu state as it is, so an open menu stays open.
 */
fun onPlaylistTrackClicked(
    onTrackClick: (TrackCard) -> Unit,
    track: TrackCard,
): kotlin.Unit {
    onTrackClick(track)
}

fun openPlaylistTrackMenu(
    menuExpanded: MutableState<Boolean>,
): kotlin.Unit {
    setMenuExpanded(menuExpanded, true)
}

fun dismissPlaylistTrackMenu(
    menuExpanded: MutableState<Boolean>,
): kotlin.Unit {
    setMenuExpanded(menuExpanded, false)
}

// Each menu action closes the menu before running its callback.
fun toggleLikeFromMenu(
    onToggleLike: () -> kotlin.Unit,
    menuExpanded: MutableState<Boolean>,
): kotlin.Unit {
    // Closing first means the menu still ends up closed if the callback throws, and a callback
    // that sets the menu open again is not overwritten afterwards.
    setMenuExpanded(menuExpanded, false)
    onToggleLike()
}

fun playNextFromMenu(
    onPlayNext: () -> kotlin.Unit,
    menuExpanded: MutableState<Boolean>,
): kotlin.Unit {
    setMenuExpanded(menuExpanded, false)
    onPlayNext()
}

fun playLastFromMenu(
    onPlayLast: () -> kotlin.Unit,
    menuExpanded: MutableState<Boolean>,
): kotlin.Unit {
    setMenuExpanded(menuExpanded, false)
    onPlayLast()
}

fun shareFromMenu(
    onShare: () -> kotlin.Unit,
    menuExpanded: MutableState<Boolean>,
): kotlin.Unit {
    setMenuExpanded(menuExpanded, false)
    onShare()
}

fun addToPlaylistFromMenu(
    onAddToPlaylist: () -> kotlin.Unit,
    menuExpanded: MutableState<Boolean>,
): kotlin.Unit {
    setMenuExpanded(menuExpanded, false)
    onAddToPlaylist()
}

fun downloadForOfflineFromMenu(
    onDownloadForOffline: () -> kotlin.Unit,
    menuExpanded: MutableState<Boolean>,
): kotlin.Unit {
    setMenuExpanded(menuExpanded, false)
    onDownloadForOffline()
}

/**
 * One row per playlist, in list order; an empty list yields an empty column with no rows. The clip
 * comes before clickable so the touch feedback stays inside the rounded corners. The text column's
 * weight(1f) gives it the row width left after the 56 dp artwork and the 12 dp spacer.
 */
@Composable
fun LibraryRows(
    playlists: List<PlaylistCard>,
    onPlaylistClick: (PlaylistCard) -> kotlin.Unit,
): kotlin.Unit = Column(
    modifier = Modifier,
    verticalArrangement = Arrangement
        .spacedBy(14.dp),
    horizontalAlignment = Alignment.Start,
    content = {
        playlists.forEach { playlist ->
            Row(
        modifier = Modifier
            .fillMaxWidth()
            .clip(
                RoundedCornerShape(8
                    .dp))
            .clickable(onClick = {
    onPlaylistClick(playlist)
}),
        horizontalArrangement = Arrangement.Start,
        verticalAlignment = Alignment
            .CenterVertically,
        content = {
            AlbumArtwork(
        colors = artistArtworkColors(playlist.id),
        modifier = Modifier.size(56
            .dp),
        radiusDp = 8,
    )
            Spacer(modifier = Modifier.width(12
                .dp))
            Column(
        modifier = Modifier.weight(1f),
        verticalArrangement = Arrangement
            .Top,
        horizontalAlignment = Alignment
            .Start,
        content = {
            Text(
        text = playlist.title,
        modifier = Modifier,
        color = MaterialTheme
            .colorScheme.onBackground,
        style = MaterialTheme.typography.labelLarge,
    )
            Text(
        text = playlistMeta(playlist),
        modifier = Modifier,
        color = FurumiTextMuted,
        style = MaterialTheme.typography.bodyMedium,
    )
        },
    )
        },
    )
        }
    },
)
