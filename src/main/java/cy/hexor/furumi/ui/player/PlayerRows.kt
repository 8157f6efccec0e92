/*
 * Draws the track rows for the artist detail, release, playlist and queue lists, plus a column of
 * playlist rows for the library. Each track row keeps its own remembered menu-expanded flag:
 * tapping the dots glyph sets it, TrackContextMenu is shown from it, and every menu action clears
 * it and forwards to a callback supplied by the caller. Rows that show artwork ask for the cover
 * through onMediaImageNeeded from a LaunchedEffect keyed on the cover URL, and the bitmap arrives
 * as a parameter. A track with a blank stream URL counts as unavailable: the artist detail,
 * release and playlist rows dim it and disable the row click. The PlayerUiState extensions near
 * the end derive the offline-download flags that callers pass into these rows for the menu.
 */
package cy.hexor.furumi.ui.player

import android.graphics.Bitmap
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import cy.hexor.furumi.domain.model.TrackCard
import cy.hexor.furumi.ui.theme.FurumiTextMuted
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.foundation.layout.Arrangement
import cy.hexor.furumi.domain.model.PlaylistCard
import androidx.compose.foundation.background
import androidx.compose.ui.draw.drawWithContent
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import cy.hexor.furumi.ui.theme.FurumiNeonPink
import cy.hexor.furumi.ui.theme.FurumiSurface
import androidx.compose.ui.graphics.drawscope.ContentDrawScope

/**
 * Alpha for the secondary text, the heart and the dots glyph of an unavailable track in the artist
 * detail, release and playlist rows. The queue row does not use it.
 */
private const val UNAVAILABLE_TRACK_ALPHA = 0.42f

/**
 * Row for a track on an artist detail page. The index is shown exactly as given, with no fallback
 * to the track's own number, and the cover is requested when the row enters composition.
 */
@Composable
internal fun ArtistDetailTrackRow(
    index: Int,
    track: TrackCard,
    bitmap: Bitmap?,
    isLiked: Boolean,
    isDownloadedForOffline: Boolean,
    isDownloadingForOffline: Boolean,
    canDownloadForOffline: Boolean,
    onMediaImageNeeded: (String?) -> Unit,
    onTrackClick: (TrackCard) -> Unit,
    onToggleLike: () -> Unit,
    onPlayNext: () -> Unit,
    onPlayLast: () -> Unit,
    onShare: () -> Unit,
    onAddToPlaylist: () -> Unit,
    onDownloadForOffline: () -> Unit
) {
    // Delegated state remembered per row instance: it survives recomposition but starts closed
    // again whenever the row leaves composition and comes back.
    var menuExpanded by remember { mutableStateOf(false) }
    // Recomputed on every recomposition from streamUrl, so the dimming and the disabled click
    // follow the track as soon as a new TrackCard is passed in.
    val isUnavailable = track.isUnavailableForPlayback()
    val contentAlpha = if (isUnavailable) UNAVAILABLE_TRACK_ALPHA else 1f
    // Unavailable titles swap the theme onBackground color for the muted color. For example, an
    // unavailable track shows its title at alpha 0.72 and its artist line at 0.42, so the title
    // stays the more readable of the two.
    val primaryColor = if (isUnavailable) FurumiTextMuted.copy(alpha = 0.72f) else MaterialTheme.colorScheme.onBackground
    val secondaryColor = FurumiTextMuted.copy(alpha = contentAlpha)
    // Runs on first composition and again only when coverUrl changes, so ordinary recompositions
    // do not request the image again. A null coverUrl is passed through as it is.
    LaunchedEffect(track.coverUrl) {
        onMediaImageNeeded(track.coverUrl)
    }

    // Modifier order matters here. clip comes before clickable so the ripple is cut to the 8dp
    // rounded shape. padding comes after clickable so the 2dp vertical padding is part of the
    // touch area. With enabled false, the row body ignores taps on unavailable tracks.
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .clip(RoundedCornerShape(8.dp))
            .clickable(enabled = !isUnavailable) { onTrackClick(track) }
            .padding(vertical = 2.dp),
        verticalAlignment = Alignment.CenterVertically
    ) {
        // The fixed 28dp width keeps the artwork at the same horizontal position in every row,
        // whether the index is 9 or 10.
        Text(
            text = index.toString(),
            color = secondaryColor,
            style = MaterialTheme.typography.bodyMedium,
            modifier = Modifier.width(28.dp)
        )
        // MediaArtwork receives the title and id along with the bitmap. The overlay modifier
        // darkens the 48dp cover only when the track is unavailable.
        MediaArtwork(
            title = track.title,
            id = track.id,
            bitmap = bitmap,
            modifier = Modifier
                .size(48.dp)
                .unavailableTrackArtworkOverlay(isUnavailable),
            6
        )
        Spacer(modifier = Modifier.width(12.dp))
        // weight(1f) gives the text column whatever width the fixed-size controls leave. Long
        // titles therefore ellipsize instead of pushing the heart, dots and duration off the row.
        Column(modifier = Modifier.weight(1f)) {
            Text(
                text = track.title,
                color = primaryColor,
                style = MaterialTheme.typography.labelLarge,
                maxLines = 1,
                overflow = TextOverflow.Ellipsis
            )
            // Falls back step by step. Artists ["A", "B"] give "A, B". An empty artist list gives
            // releaseTitle. An empty artist list with a null or blank releaseTitle gives "Unknown
            // artist".
            Text(
                text = track.artists.joinToString(", ").ifBlank { track.releaseTitle ?: "" }.ifBlank { "Unknown artist" },
                color = secondaryColor,
                style = MaterialTheme.typography.bodyMedium,
                maxLines = 1,
                overflow = TextOverflow.Ellipsis
            )
        }
        // Only the row body is disabled for unavailable tracks. The heart keeps its own click
        // handler and stays tappable, just drawn at contentAlpha.
        HeartGlyph(
            isLiked = isLiked,
            modifier = Modifier
                .size(32.dp)
                .clip(CircleShape)
                .clickable(onClick = onToggleLike)
                .padding(4.dp),
            alpha = contentAlpha
        )
        // The dots glyph and TrackContextMenu share this Box, so the menu is composed in the same
        // parent as the glyph that opens it.
        Box(contentAlignment = Alignment.TopStart) {
            MoreDotsGlyph(
                modifier = Modifier
                    .size(32.dp)
                    .clip(CircleShape)
                    .clickable { menuExpanded = true }
                    .padding(4.dp),
                color = FurumiTextMuted.copy(alpha = contentAlpha)
            )
            // Dismissing only clears the flag. Each action clears it first and then calls the
            // caller's handler, so the menu closes whether or not the handler changes anything
            // itself.
            TrackContextMenu(
                expanded = menuExpanded,
                isLiked = isLiked,
                onDismiss = { menuExpanded = false },
                onToggleLike = {
                    menuExpanded = false
                    onToggleLike()
                },
                onPlayNext = {
                    menuExpanded = false
                    onPlayNext()
                },
                onPlayLast = {
                    menuExpanded = false
                    onPlayLast()
                },
                onShare = {
                    menuExpanded = false
                    onShare()
                },
                onAddToPlaylist = {
                    menuExpanded = false
                    onAddToPlaylist()
                },
                isDownloadedForOffline = isDownloadedForOffline,
                isDownloadingForOffline = isDownloadingForOffline,
                canDownloadForOffline = canDownloadForOffline,
                onDownloadForOffline = {
                    menuExpanded = false
                    onDownloadForOffline()
                }
            )
        }
        Spacer(modifier = Modifier.width(4.dp))
        // The duration text comes from formatDuration applied to durationSeconds, and it is dimmed
        // together with the rest of the metadata.
        Text(
            text = formatDuration(track.durationSeconds),
            color = secondaryColor,
            style = MaterialTheme.typography.bodyMedium
        )
    }
}

// Helpers for the artist detail track row: reading and setting its menu-expanded state, and
// the menu item callbacks that collapse the menu and invoke their handler.
private fun isMenuExpanded(menuExpanded: State<Boolean>): Boolean = menuExpanded.value

// Setting it true opens the options menu; false collapses it.
private fun setMenuExpanded(menuExpanded: MutableState<Boolean>, expanded: Boolean) {
    menuExpanded.value = expanded
}

// Tapping the row body hands the track to the click handler.
private fun invokeTrackClick(onTrackClick: (TrackCard) -> Unit, track: TrackCard) = onTrackClick(track)

// Opens the options menu.
private fun expandMenu(menuExpanded: MutableState<Boolean>) = setMenuExpanded(menuExpanded, true)

// Each menu item collapses the menu and then runs its handler.
private fun collapseMenu(menuExpanded: MutableState<Boolean>) = setMenuExpanded(menuExpanded, false)
private fun toggleLikeAndCollapse(onToggleLike: () -> Unit, menuExpanded: MutableState<Boolean>) {
    setMenuExpanded(menuExpanded, false)
    onToggleLike()
}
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

// Row of a single track in a release list: its number, title and artists, its like and
// more-menu controls and its duration. Unavailable tracks are dimmed and not clickable.
@Composable
fun ReleaseTrackRow(
    fallbackIndex: Int,
    track: TrackCard,
    isLiked: Boolean,
    isDownloadedForOffline: Boolean,
    isDownloadingForOffline: Boolean,
    canDownloadForOffline: Boolean,
    onTrackClick: (TrackCard) -> Unit,
    onToggleLike: () -> Unit,
    onPlayNext: () -> Unit,
    onPlayLast: () -> Unit,
    onShare: () -> Unit,
    onAddToPlaylist: () -> Unit,
    onDownloadForOffline: () -> Unit,
) {
    // Held as the MutableState object rather than delegated, so every read and write below goes
    // through .value. The behavior matches the delegated flag in the other rows.
    val menuExpanded = remember { mutableStateOf(false) }
    val unavailable = track.isUnavailableForPlayback()
    val contentAlpha = if (unavailable) UNAVAILABLE_TRACK_ALPHA else 1f
    val titleColor = if (unavailable) FurumiTextMuted.copy(alpha = 0.72f) else MaterialTheme.colorScheme.onBackground
    val secondaryColor = FurumiTextMuted.copy(alpha = contentAlpha)
    // This row has no artwork and makes no image request. Its vertical padding is 4dp instead of
    // the 2dp used by the artist detail row.
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .clip(RoundedCornerShape(8.dp))
            .clickable(enabled = !unavailable) { onTrackClick(track) }
            .padding(vertical = 4.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // Prefers the track's own number and falls back to the list position only when it is
        // missing. trackNumber 3 shows 3 even at fallbackIndex 7, while a null trackNumber shows
        // 7.
        Text(
            text = (track.trackNumber ?: fallbackIndex).toString(),
            color = secondaryColor,
            style = MaterialTheme.typography.bodyMedium,
            modifier = Modifier.width(32.dp),
        )
        Column(modifier = Modifier.weight(1f)) {
            Text(
                text = track.title,
                color = titleColor,
                style = MaterialTheme.typography.labelLarge,
                maxLines = 1,
                overflow = TextOverflow.Ellipsis,
            )
            // Unlike the artist detail row, there is no releaseTitle step here: an empty artist
            // list goes straight to "Unknown artist".
            Text(
                text = track.artists.joinToString(", ").ifBlank { "Unknown artist" },
                color = secondaryColor,
                style = MaterialTheme.typography.bodyMedium,
                maxLines = 1,
                overflow = TextOverflow.Ellipsis,
            )
        }
        HeartGlyph(
            isLiked,
            Modifier
                .size(32.dp)
                .clip(CircleShape)
                .clickable(onClick = onToggleLike)
                .padding(4.dp),
            contentAlpha,
        )
        Box {
            // secondaryColor is the muted color at contentAlpha, the same value the other rows
            // build inline for their dots glyph.
            MoreDotsGlyph(
                modifier = Modifier
                    .size(32.dp)
                    .clip(CircleShape)
                    .clickable { menuExpanded.value = true }
                    .padding(4.dp),
                color = secondaryColor,
            )
            // Each menu action closes the menu before running its callback.
            TrackContextMenu(
                menuExpanded.value,
                isLiked,
                { menuExpanded.value = false },
                {
                    menuExpanded.value = false
                    onToggleLike()
                },
                {
                    menuExpanded.value = false
                    onPlayNext()
                },
                {
                    menuExpanded.value = false
                    onPlayLast()
                },
                {
                    menuExpanded.value = false
                    onShare()
                },
                {
                    menuExpanded.value = false
                    onAddToPlaylist()
                },
                isDownloadedForOffline,
                isDownloadingForOffline,
                canDownloadForOffline,
                {
                    menuExpanded.value = false
                    onDownloadForOffline()
                },
            )
        }
        Spacer(Modifier.width(4.dp))
        Text(
            text = formatDuration(track.durationSeconds),
            color = secondaryColor,
            style = MaterialTheme.typography.bodyMedium,
        )
    }
}

// Helpers for a release track row: forwarding a click on the row, reading and writing the
// expanded flag of its overflow menu, and the menu handlers that close the menu and then
// call the row's callbacks.

// Own JVM names: the plain isMenuExpanded/setMenuExpanded functions above and below take them.
@get:JvmName("readMenuExpanded")
@set:JvmName("writeMenuExpanded")
private var MutableState<Boolean>.isMenuExpanded: Boolean
    get() = value
    set(newValue) { value = newValue }

private fun clickTrack(onTrackClick: (TrackCard) -> Unit, track: TrackCard) { onTrackClick(track) }

private fun openMenu(menuExpanded: MutableState<Boolean>) { menuExpanded.isMenuExpanded = true }
private fun closeMenu(menuExpanded: MutableState<Boolean>) { menuExpanded.isMenuExpanded = false }

private fun toggleLikeAndCloseMenu(onToggleLike: () -> Unit, menuExpanded: MutableState<Boolean>) {
    menuExpanded.isMenuExpanded = false; onToggleLike()
}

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

// One playlist entry; tracks that cannot be played are dimmed and not clickable.
@Composable
fun PlaylistTrackRow(
    index: Int,
    track: TrackCard,
    bitmap: Bitmap?,
    isLiked: Boolean,
    isDownloadedForOffline: Boolean,
    isDownloadingForOffline: Boolean,
    canDownloadForOffline: Boolean,
    onMediaImageNeeded: (String?) -> Unit,
    onTrackClick: (TrackCard) -> Unit,
    onToggleLike: () -> Unit,
    onPlayNext: () -> Unit,
    onPlayLast: () -> Unit,
    onShare: () -> Unit,
    onAddToPlaylist: () -> Unit,
    onDownloadForOffline: () -> Unit,
) {
    // Follows the same structure as the artist detail row: a delegated, remembered menu flag, the
    // blank-stream-URL check and the same pair of alpha values.
    var menuExpanded by remember { mutableStateOf(false) }
    val isUnavailable = track.isUnavailableForPlayback()
    val contentAlpha = if (isUnavailable) UNAVAILABLE_TRACK_ALPHA else 1f
    val titleColor = if (isUnavailable) FurumiTextMuted.copy(alpha = 0.72f) else MaterialTheme.colorScheme.onBackground
    val metaColor = FurumiTextMuted.copy(alpha = contentAlpha)
    // Keyed on coverUrl, so a row that is handed a different track requests that track's cover.
    LaunchedEffect(track.coverUrl) {
        onMediaImageNeeded(track.coverUrl)
    }
    // Uses 4dp vertical padding, with the same clip-then-clickable-then-padding order as the
    // artist detail row.
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .clip(RoundedCornerShape(8.dp))
            .clickable(enabled = !isUnavailable) { onTrackClick(track) }
            .padding(vertical = 4.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        Text(
            text = index.toString(),
            modifier = Modifier.width(28.dp),
            style = MaterialTheme.typography.bodyMedium,
            color = metaColor,
        )
        // The arguments are passed by position here: title, id, bitmap, the modifier with the
        // unavailable overlay, and the trailing value.
        MediaArtwork(
            track.title,
            track.id,
            bitmap,
            Modifier
                .size(48.dp)
                .unavailableTrackArtworkOverlay(isUnavailable),
            6,
        )
        Spacer(Modifier.width(12.dp))
        Column(modifier = Modifier.weight(1f)) {
            Text(
                text = track.title,
                style = MaterialTheme.typography.labelLarge,
                color = titleColor,
                maxLines = 1,
                overflow = TextOverflow.Ellipsis,
            )
            // The second line comes from trackSubtitle rather than from the artist join used by
            // the artist detail and release rows.
            Text(
                text = track.trackSubtitle(),
                style = MaterialTheme.typography.bodyMedium,
                color = metaColor,
                maxLines = 1,
                overflow = TextOverflow.Ellipsis,
            )
        }
        // As in the other rows, the heart stays tappable for unavailable tracks.
        HeartGlyph(
            isLiked = isLiked,
            modifier = Modifier
                .size(32.dp)
                .clip(CircleShape)
                .clickable(onClick = onToggleLike)
                .padding(4.dp),
            alpha = contentAlpha,
        )
        Box(contentAlignment = Alignment.TopStart) {
            MoreDotsGlyph(
                Modifier
                    .size(32.dp)
                    .clip(CircleShape)
                    .clickable { menuExpanded = true }
                    .padding(4.dp),
                FurumiTextMuted.copy(alpha = contentAlpha),
            )
            // Every action here uses the same clear-then-call order as in the artist detail row.
            TrackContextMenu(
                expanded = menuExpanded,
                isLiked = isLiked,
                onDismiss = { menuExpanded = false },
                onToggleLike = {
                    menuExpanded = false
                    onToggleLike()
                },
                onPlayNext = {
                    menuExpanded = false
                    onPlayNext()
                },
                onPlayLast = {
                    menuExpanded = false
                    onPlayLast()
                },
                onShare = {
                    menuExpanded = false
                    onShare()
                },
                onAddToPlaylist = {
                    menuExpanded = false
                    onAddToPlaylist()
                },
                isDownloadedForOffline = isDownloadedForOffline,
                isDownloadingForOffline = isDownloadingForOffline,
                canDownloadForOffline = canDownloadForOffline,
                onDownloadForOffline = {
                    menuExpanded = false
                    onDownloadForOffline()
                },
            )
        }
        Spacer(Modifier.width(4.dp))
        Text(
            text = formatDuration(track.durationSeconds),
            style = MaterialTheme.typography.bodyMedium,
            color = metaColor,
        )
    }
}

private fun isMenuExpanded(
    menuExpanded: MutableState<Boolean>,
) = menuExpanded.value

fun onPlaylistTrackClicked(
    onTrackClick: (TrackCard) -> Unit,
    track: TrackCard,
): Unit {
    onTrackClick(track)
}

/**
 * Opening and dismissing both go through the private setMenuExpanded defined beside the artist
 * detail helpers, so they write the same .value that a remembered flag exposes to the composables.
 */
fun openPlaylistTrackMenu(
    menuExpanded: MutableState<Boolean>,
): Unit {
    setMenuExpanded(menuExpanded, true)
}

fun dismissPlaylistTrackMenu(
    menuExpanded: MutableState<Boolean>,
): Unit {
    setMenuExpanded(menuExpanded, false)
}

// Each menu action closes the menu before running its callback.
fun toggleLikeFromMenu(
    onToggleLike: () -> Unit,
    menuExpanded: MutableState<Boolean>,
): Unit {
    setMenuExpanded(menuExpanded, false)
    onToggleLike()
}

fun playNextFromMenu(
    onPlayNext: () -> Unit,
    menuExpanded: MutableState<Boolean>,
): Unit {
    setMenuExpanded(menuExpanded, false)
    onPlayNext()
}

fun playLastFromMenu(
    onPlayLast: () -> Unit,
    menuExpanded: MutableState<Boolean>,
): Unit {
    setMenuExpanded(menuExpanded, false)
    onPlayLast()
}

fun shareFromMenu(
    onShare: () -> Unit,
    menuExpanded: MutableState<Boolean>,
): Unit {
    setMenuExpanded(menuExpanded, false)
    onShare()
}

fun addToPlaylistFromMenu(
    onAddToPlaylist: () -> Unit,
    menuExpanded: MutableState<Boolean>,
): Unit {
    setMenuExpanded(menuExpanded, false)
    onAddToPlaylist()
}

fun downloadForOfflineFromMenu(
    onDownloadForOffline: () -> Unit,
    menuExpanded: MutableState<Boolean>,
): Unit {
    setMenuExpanded(menuExpanded, false)
    onDownloadForOffline()
}

/**
 * Draws one tappable row per playlist, spaced 14dp apart; an empty list draws an empty Column. The
 * artwork colors are computed from the playlist id, and the second line of text comes from
 * playlistMeta. These rows have no menu, no like button and no image request.
 */
@Composable
fun LibraryRows(
    playlists: List<PlaylistCard>,
    onPlaylistClick: (PlaylistCard) -> Unit,
): Unit = Column(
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

// One row of the play queue: artwork, title and subtitle, like button, context menu and duration.
@Composable
fun QueueTrackRow(
    track: TrackCard,
    bitmap: Bitmap?,
    isLiked: Boolean,
    isPlayed: Boolean = false,
    isCurrent: Boolean = false,
    isDownloadedForOffline: Boolean,
    isDownloadingForOffline: Boolean,
    canDownloadForOffline: Boolean,
    onMediaImageNeeded: (String?) -> Unit,
    onClick: () -> Unit,
    onToggleLike: () -> Unit,
    onPlayNext: () -> Unit,
    onPlayLast: () -> Unit,
    onShare: () -> Unit,
    onAddToPlaylist: () -> Unit,
    onDownloadForOffline: () -> Unit,
) {
    // Dimming here depends on isPlayed and isCurrent, not on the stream URL, and the row click has
    // no enabled flag.
    var menuExpanded by remember { mutableStateOf(false) }

    // Ask for the cover image whenever the cover URL changes.
    LaunchedEffect(track.coverUrl) {
        onMediaImageNeeded(track.coverUrl)
    }

    // Played tracks drop to half alpha: title, subtitle, heart and duration all use 0.5, while
    // unplayed tracks use 1.0.
    val textAlpha = if (isPlayed) 0.50f else 1.0f

    // background comes after clip, so the current-track highlight has rounded corners. The 8dp
    // horizontal padding applies only to the current row, which insets its content from the
    // highlight edge; other rows keep 0dp.
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .clip(RoundedCornerShape(8.dp))
            .background(if (isCurrent) FurumiSurface else Color.Transparent)
            .clickable(onClick = onClick)
            .padding(horizontal = if (isCurrent) 8.dp else 0.dp, vertical = 4.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // A center-aligned Box, so the current-track overlay stacks exactly over the 48dp artwork.
        Box(contentAlignment = Alignment.Center) {
            MediaArtwork(
                title = track.title,
                id = track.id,
                bitmap,
                modifier = Modifier
                    .size(48.dp)
                    .drawWithContent {
                        // Played tracks get a 30% black layer drawn over the artwork, in addition
                        // to the lower text alpha.
                        drawQueueRowContent(isPlayed)
                    },
                6,
            )
            // The current track gets a 40% black square the size of the artwork, with the wave
            // glyph centered on it. When a track is both played and current, both darkening layers
            // apply.
            if (isCurrent) {
                Box(
                    modifier = Modifier
                        .size(48.dp)
                        .background(Color.Black.copy(alpha = 0.4f)),
                    contentAlignment = Alignment.Center,
                ) {
                    AudioWaveGlyph(
                        color = FurumiNeonPink,
                        modifier = Modifier.size(20.dp),
                    )
                }
            }
        }
        Spacer(Modifier.width(12.dp))
        Column(modifier = Modifier.weight(1f)) {
            // For the current track, the title is bold and FurumiNeonPink at full opacity, so
            // textAlpha does not dim it. Other titles use onBackground at textAlpha.
            Text(
                text = track.title,
                style = if (isCurrent) {
                    MaterialTheme.typography.labelLarge.copy(fontWeight = FontWeight.Bold)
                } else {
                    MaterialTheme.typography.labelLarge
                },
                color = if (isCurrent) FurumiNeonPink else MaterialTheme.colorScheme.onBackground.copy(alpha = textAlpha),
                maxLines = 1,
                overflow = TextOverflow.Ellipsis,
            )
            Text(
                text = track.trackSubtitle(),
                style = MaterialTheme.typography.bodyMedium,
                color = FurumiTextMuted.copy(alpha = textAlpha),
                maxLines = 1,
                overflow = TextOverflow.Ellipsis,
            )
        }
        HeartGlyph(
            isLiked = isLiked,
            modifier = Modifier
                .size(32.dp)
                .clip(CircleShape)
                .clickable(onClick = onToggleLike)
                .padding(4.dp),
            alpha = textAlpha,
        )
        Box {
            // No color argument is passed here, so the glyph uses MoreDotsGlyph's default color
            // and is not dimmed for played tracks.
            MoreDotsGlyph(
                modifier = Modifier
                    .size(32.dp)
                    .clip(CircleShape)
                    .clickable { menuExpanded = true }
                    .padding(4.dp),
            )
            // Here each action calls its handler first and clears the flag afterwards, the reverse
            // of the order in the other rows. Both steps still run inside the same click.
            TrackContextMenu(
                expanded = menuExpanded,
                isLiked = isLiked,
                onDismiss = { menuExpanded = false },
                onToggleLike = {
                    onToggleLike()
                    menuExpanded = false
                },
                onPlayNext = {
                    onPlayNext()
                    menuExpanded = false
                },
                onPlayLast = {
                    onPlayLast()
                    menuExpanded = false
                },
                onShare = {
                    onShare()
                    menuExpanded = false
                },
                onAddToPlaylist = {
                    onAddToPlaylist()
                    menuExpanded = false
                },
                isDownloadedForOffline = isDownloadedForOffline,
                isDownloadingForOffline = isDownloadingForOffline,
                canDownloadForOffline = canDownloadForOffline,
                onDownloadForOffline = {
                    onDownloadForOffline()
                    menuExpanded = false
                },
            )
        }
        Spacer(Modifier.width(4.dp))
        Text(
            text = formatDuration(track.durationSeconds),
            style = MaterialTheme.typography.bodyMedium,
            color = FurumiTextMuted.copy(alpha = textAlpha),
        )
    }
}

private fun isQueueMenuExpanded(menuExpanded: MutableState<Boolean>): Boolean = menuExpanded.value

private fun setQueueMenuExpanded(menuExpanded: MutableState<Boolean>, expanded: Boolean) {
    menuExpanded.value = expanded
}

// Dims a queue row's content once its track has been played.
private fun ContentDrawScope.drawQueueRowContent(isPlayed: Boolean) {
    // The content is drawn first so the rectangle lands on top of the artwork. An unplayed track
    // draws the artwork alone.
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
 * True when the track's audio is already cached or its id is in the downloaded set. For example,
 * an uncached track whose id is in offlineDownloadedTrackIds still counts as downloaded.
 */
fun PlayerUiState.isDownloadedForOffline(track: TrackCard): Boolean =
    track.isAudioCached ||
        track.id in offlineDownloadedTrackIds

/**
 * Checks only whether the id is in offlineDownloadingTrackIds; it does not look at isAudioCached.
 */
fun PlayerUiState.isDownloadingForOffline(track: TrackCard): Boolean =
    track.id in offlineDownloadingTrackIds

/**
 * Depends only on offlineState, not on any track: downloads can start only while isOfflineActive
 * is false.
 */
fun PlayerUiState.canStartOfflineDownload(): Boolean = !offlineState.isOfflineActive

private fun downloadForOfflineAndClose(onDownloadForOffline: () -> Unit, menuExpanded: MutableState<Boolean>) {
    closeQueueMenu(menuExpanded)
    onDownloadForOffline()
}

/**
 * Blank means empty or whitespace only. This one check drives the dimmed colors, the disabled row
 * click and the artwork overlay in the three non-queue rows.
 */
private fun TrackCard.isUnavailableForPlayback(): Boolean = streamUrl.isBlank()

/**
 * Returns the receiver unchanged for available tracks, so no draw modifier is added. Otherwise it
 * draws the content first and then a 44% black rectangle over its bounds, a stronger layer than
 * the queue's 30% played overlay.
 */
private fun Modifier.unavailableTrackArtworkOverlay(isUnavailable: Boolean): Modifier =
    if (!isUnavailable) {
        this
    } else {
        drawWithContent {
            drawContent()
            drawRect(Color.Black.copy(alpha = 0.44f))
        }
    }
