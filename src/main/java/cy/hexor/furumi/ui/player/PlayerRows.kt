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

private const val UNAVAILABLE_TRACK_ALPHA = 0.42f

@Composable
internal fun ArtistDetailTrackRow(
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
    onDownloadForOffline: () -> Unit
) {
    var menuExpanded by remember { mutableStateOf(false) }
    val isUnavailable = track.isUnavailableForPlayback()
    // Unavailable rows dim the secondary text and glyphs to 0.42 alpha. The title uses the muted
    // color at 0.72 instead.
    val contentAlpha = if (isUnavailable) UNAVAILABLE_TRACK_ALPHA else 1f
    val primaryColor = if (isUnavailable) furumiTextMuted.copy(alpha = 0.72f) else MaterialTheme.colorScheme.onBackground
    val secondaryColor = furumiTextMuted.copy(alpha = contentAlpha)
    // Keyed on coverUrl, so the image is requested once per URL rather than on every
    // recomposition, and requested again only when the row's cover changes.
    LaunchedEffect(track.coverUrl) {
        onMediaImageNeeded(track.coverUrl)
    }

    Row(
        modifier = Modifier
            .fillMaxWidth()
            .clip(RoundedCornerShape(8.dp))
            .clickable(enabled = !isUnavailable) { onTrackClick(track) }
            .padding(vertical = 2.dp),
        verticalAlignment = Alignment.CenterVertically
    ) {
        // A fixed width keeps artwork aligned whether the index has one digit or two.
        Text(
            text = index.toString(),
            color = secondaryColor,
            style = MaterialTheme.typography.bodyMedium,
            modifier = Modifier.width(28.dp)
        )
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
        // weight(1f) gives the text the leftover width, so long titles end in an ellipsis instead
        // of pushing the heart, menu and duration out of the row.
        Column(modifier = Modifier.weight(1f)) {
            Text(
                text = track.title,
                color = primaryColor,
                style = MaterialTheme.typography.labelLarge,
                maxLines = 1,
                overflow = TextOverflow.Ellipsis
            )
            // Fallback order: joined artists, then release title (null counts as blank), then a
            // fixed label. For example, ["A", "B"] gives "A, B", and an empty list with a null
            // release title gives "Unknown artist".
            Text(
                text = track.artists.joinToString(", ").ifBlank { track.releaseTitle ?: "" }.ifBlank { "Unknown artist" },
                color = secondaryColor,
                style = MaterialTheme.typography.bodyMedium,
                maxLines = 1,
                overflow = TextOverflow.Ellipsis
            )
        }
        HeartGlyph(
            isLiked = isLiked,
            modifier = Modifier
                .size(32.dp)
                .clip(CircleShape)
                .clickable(onClick = onToggleLike)
                .padding(4.dp),
            alpha = contentAlpha
        )
        // Wrapping the glyph and menu together anchors the dropdown at the dots.
        Box(contentAlignment = Alignment.TopStart) {
            MoreDotsGlyph(
                modifier = Modifier
                    .size(32.dp)
                    .clip(CircleShape)
                    .clickable { menuExpanded = true }
                    .padding(4.dp),
                color = furumiTextMuted.copy(alpha = contentAlpha)
            )
            // Each action closes the menu before calling its callback, so the menu never stays
            // open after a choice.
            TrackContextMenu(
                expanded = menuExpanded,
                isLiked = isLiked,
                onDismissRequest = { menuExpanded = false },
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
        Text(
            text = formatDuration(track.durationSeconds),
            color = secondaryColor,
            style = MaterialTheme.typography.bodyMedium
        )
    }
}
