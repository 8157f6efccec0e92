package cy.hexor.furumi.ui.player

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
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import cy.hexor.furumi.domain.model.TrackCard
import cy.hexor.furumi.ui.theme.FurumiTextMuted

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
    // Menu open state is remembered per row, so only one row's menu opens from its own dots glyph.
    val menuExpanded = remember { mutableStateOf(false) }
    // Only the row's own click is disabled when unavailable; the like glyph and the more menu stay
    // clickable.
    val unavailable = track.isUnavailableForPlayback()
    val contentAlpha = if (unavailable) 0.42f else 1f
    // Unavailable titles get their own muted colour at 0.72 alpha, while number, artists, duration
    // and heart use contentAlpha (0.42).
    val titleColor = if (unavailable) FurumiTextMuted.copy(alpha = 0.72f) else MaterialTheme.colorScheme.onBackground
    val secondaryColor = FurumiTextMuted.copy(alpha = contentAlpha)
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .clip(RoundedCornerShape(8.dp))
            .clickable(enabled = !unavailable) { onTrackClick(track) }
            .padding(vertical = 4.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // A null trackNumber falls back to the caller's fallbackIndex. The fixed 32.dp width keeps
        // titles aligned across rows with one- and two-digit numbers.
        Text(
            text = (track.trackNumber ?: fallbackIndex).toString(),
            color = secondaryColor,
            style = MaterialTheme.typography.bodyMedium,
            modifier = Modifier.width(32.dp),
        )
        // weight(1f) gives the text column whatever width is left, so the controls and duration
        // keep their size and long text ellipsizes instead.
        Column(modifier = Modifier.weight(1f)) {
            Text(
                text = track.title,
                color = titleColor,
                style = MaterialTheme.typography.labelLarge,
                maxLines = 1,
                overflow = TextOverflow.Ellipsis,
            )
            // An empty artist list joins to "", which is blank and so shows "Unknown artist";
            // ["A", "B"] shows "A, B".
            Text(
                text = track.artists.joinToString(", ").ifBlank { "Unknown artist" },
                color = secondaryColor,
                style = MaterialTheme.typography.bodyMedium,
                maxLines = 1,
                overflow = TextOverflow.Ellipsis,
            )
        }
        // The heart gets contentAlpha so it dims together with the rest of an unavailable row.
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
            MoreDotsGlyph(
                modifier = Modifier
                    .size(32.dp)
                    .clip(CircleShape)
                    .clickable { menuExpanded.value = true }
                    .padding(4.dp),
                tint = secondaryColor,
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
