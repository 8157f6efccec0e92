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
import cy.hexor.furumi.ui.theme.furumiTextMuted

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
    onMediaImageNeeded: (String) -> Unit,
    onTrackClick: (TrackCard) -> Unit,
    onToggleLike: () -> Unit,
    onPlayNext: () -> Unit,
    onPlayLast: () -> Unit,
    onShare: () -> Unit,
    onAddToPlaylist: () -> Unit,
    onDownloadForOffline: () -> Unit,
) {
    var menuExpanded by remember { mutableStateOf(false) }
    val isUnavailable = track.isUnavailableForPlayback()
    // Unavailable tracks dim the index, subtitle, duration and icons to 0.42 alpha. The title uses
    // its own muted colour at 0.72 instead.
    val contentAlpha = if (isUnavailable) 0.42f else 1f
    val titleColor = if (isUnavailable) furumiTextMuted.copy(alpha = 0.72f) else MaterialTheme.colorScheme.onBackground
    val metaColor = furumiTextMuted.copy(alpha = contentAlpha)
    // Keyed on coverUrl, so the image is requested once per URL while the row is shown, and again
    // whenever the track's cover URL changes.
    LaunchedEffect(track.coverUrl) {
        onMediaImageNeeded(track.coverUrl)
    }
    // The row is clipped before clickable so the press ripple follows the 8dp rounded corners.
    // Only the row tap is disabled for unavailable tracks.
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .clip(RoundedCornerShape(8.dp))
            .clickable(enabled = !isUnavailable) { onTrackClick(track) }
            .padding(vertical = 4.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // The fixed 28dp width keeps the artwork aligned whether the index has one digit or two,
        // for example 7 or 42.
        Text(
            text = index.toString(),
            modifier = Modifier.width(28.dp),
            style = MaterialTheme.typography.bodyMedium,
            color = metaColor,
        )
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
        // weight(1f) gives the text the space left after the fixed-size items, and long titles are
        // cut with an ellipsis.
        Column(modifier = Modifier.weight(1f)) {
            Text(
                text = track.title,
                style = MaterialTheme.typography.labelLarge,
                color = titleColor,
                maxLines = 1,
                overflow = TextOverflow.Ellipsis,
            )
            Text(
                text = track.trackSubtitle(),
                style = MaterialTheme.typography.bodyMedium,
                color = metaColor,
                maxLines = 1,
                overflow = TextOverflow.Ellipsis,
            )
        }
        // Like and the menu stay clickable on unavailable tracks. There they are only dimmed
        // through contentAlpha.
        HeartGlyph(
            isLiked = isLiked,
            modifier = Modifier
                .size(32.dp)
                .clip(CircleShape)
                .clickable(onClick = onToggleLike)
                .padding(4.dp),
            alpha = contentAlpha,
        )
        // The dots glyph and the context menu share this Box, so the menu is composed next to the
        // glyph that opens it.
        Box(contentAlignment = Alignment.TopStart) {
            MoreDotsGlyph(
                Modifier
                    .size(32.dp)
                    .clip(CircleShape)
                    .clickable { menuExpanded = true }
                    .padding(4.dp),
                furumiTextMuted.copy(alpha = contentAlpha),
            )
            // Each action sets menuExpanded to false before delegating, so the menu closes
            // whichever item is chosen.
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
