package cy.hexor.furumi.ui.player

import android.graphics.Bitmap
import androidx.compose.foundation.background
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
import androidx.compose.ui.draw.drawWithContent
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import cy.hexor.furumi.domain.model.TrackCard
import cy.hexor.furumi.ui.theme.FurumiNeonPink
import cy.hexor.furumi.ui.theme.FurumiSurface
import cy.hexor.furumi.ui.theme.FurumiTextMuted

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
    onMediaImageNeeded: (String) -> Unit,
    onClick: () -> Unit,
    onToggleLike: () -> Unit,
    onPlayNext: () -> Unit,
    onPlayLast: () -> Unit,
    onShare: () -> Unit,
    onAddToPlaylist: () -> Unit,
    onDownloadForOffline: () -> Unit,
) {
    // The menu state is local to this row and kept only while the row stays in composition.
    var menuExpanded by remember { mutableStateOf(false) }

    // Ask for the cover image whenever the cover URL changes.
    LaunchedEffect(track.coverUrl) {
        // This also runs when the row first enters composition. Recomposing with the same URL does
        // not ask again.
        onMediaImageNeeded(track.coverUrl)
    }

    // Played rows fade to half opacity. This applies to the subtitle, heart and duration, and to
    // the title only when the row is not current.
    val textAlpha = if (isPlayed) 0.50f else 1.0f

    // Clip comes before background so the current-row highlight has rounded corners, and clickable
    // comes before padding so the padded area is tappable too. Only the current row gets
    // horizontal padding, which keeps its content off the highlight edge; other rows sit flush.
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .clip(RoundedCornerShape(8.dp))
            .background(if (isCurrent) FurumiSurface else Color.Transparent)
            .clickable(onClick = onClick)
            .padding(horizontal = if (isCurrent) 8.dp else 0.dp, vertical = 4.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        Box(contentAlignment = Alignment.Center) {
            MediaArtwork(
                title = track.title,
                id = track.id,
                bitmap,
                modifier = Modifier
                    .size(48.dp)
                    .drawWithContent {
                        drawPlayedOverlay(isPlayed)
                    },
                6,
            )
            // The overlay is the same 48dp as the artwork, so it covers it exactly.
            if (isCurrent) {
                Box(
                    modifier = Modifier
                        .size(48.dp)
                        .background(Color.Black.copy(alpha = 0.4f)),
                    contentAlignment = Alignment.Center,
                ) {
                    AudioWaveGlyph(
                        tint = FurumiNeonPink,
                        modifier = Modifier.size(20.dp),
                    )
                }
            }
        }
        Spacer(Modifier.width(12.dp))
        // Weight gives the text whatever width is left, so the trailing controls keep their size
        // and long text is cut to one line with an ellipsis.
        Column(modifier = Modifier.weight(1f)) {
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
                text = trackSubtitle(track),
                style = MaterialTheme.typography.bodyMedium,
                color = FurumiTextMuted.copy(alpha = textAlpha),
                maxLines = 1,
                overflow = TextOverflow.Ellipsis,
            )
        }
        // Clipping before clickable keeps the ripple circular. The 4dp inner padding leaves a 24dp
        // glyph inside a 32dp touch target.
        HeartGlyph(
            liked = isLiked,
            modifier = Modifier
                .size(32.dp)
                .clip(CircleShape)
                .clickable(onClick = onToggleLike)
                .padding(4.dp),
            alpha = textAlpha,
        )
        Box {
            MoreDotsGlyph(
                modifier = Modifier
                    .size(32.dp)
                    .clip(CircleShape)
                    .clickable { menuExpanded = true }
                    .padding(4.dp),
            )
            // Every menu action runs its callback and then closes the menu, so the menu never
            // stays open after a choice; dismissing closes it without running anything.
            TrackContextMenu(
                expanded = menuExpanded,
                liked = isLiked,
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
                downloadedForOffline = isDownloadedForOffline,
                downloadingForOffline = isDownloadingForOffline,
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
