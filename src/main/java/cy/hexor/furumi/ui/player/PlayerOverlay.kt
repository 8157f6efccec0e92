/*
 * Draws the full-screen player for the current track. All playback, library and jam data come in
 * as parameters, and every action goes back out through callbacks. The composable keeps only local
 * UI state: whether the menu is open, whether the devices panel is shown, whether played queue
 * entries are revealed, and the slider value during a drag. The caller owns the vertical drag
 * offset: the header row reports new offsets, the surface is drawn shifted by that amount, and a
 * release past the threshold closes the player. DevicesAndJam picks the current jam and shows
 * either start and join buttons, or its members, a leave button and the invite search.
 */
package cy.hexor.furumi.ui.player

import android.graphics.Bitmap
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.gestures.Orientation
import androidx.compose.foundation.gestures.draggable
import androidx.compose.foundation.gestures.rememberDraggableState
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.aspectRatio
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.offset
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Slider
import androidx.compose.material3.SliderDefaults
import androidx.compose.material3.Surface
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
import androidx.compose.ui.unit.IntOffset
import androidx.compose.ui.unit.dp
import cy.hexor.furumi.domain.model.ArtistCard
import cy.hexor.furumi.domain.model.ConnectedDevicesState
import cy.hexor.furumi.domain.model.ConnectedJamUser
import cy.hexor.furumi.domain.model.TrackCard
import cy.hexor.furumi.playback.AudioPlaybackState
import cy.hexor.furumi.ui.theme.FurumiLine
import cy.hexor.furumi.ui.theme.FurumiNeonPink
import cy.hexor.furumi.ui.theme.FurumiSurface
import cy.hexor.furumi.ui.theme.FurumiTextMuted
import kotlin.math.roundToInt

/** A drag on the handle further down than this closes the player. */
private const val CLOSE_DRAG_PX = 240f

/**
 * Renders nothing while no track is current. The queue, liked set and offline sets are read on
 * every recomposition, so the caller controls what each row shows.
 */
@Composable
fun FullPlayerOverlay(
    playback: AudioPlaybackState,
    coverBitmap: Bitmap?,
    mediaImages: Map<String, Bitmap>,
    likedTrackIds: Set<Long>,
    onMediaImageNeeded: (String?) -> Unit,
    dragOffset: Float,
    onDragOffsetChange: (Float) -> Unit,
    onClose: () -> Unit,
    onPlayPause: () -> Unit,
    onPrevious: () -> Unit,
    onNext: () -> Unit,
    onToggleShuffle: () -> Unit,
    onCycleRepeat: () -> Unit,
    onSeek: (Float) -> Unit,
    onQueueTrackClick: (TrackCard, Int) -> Unit,
    onToggleLike: (Long) -> Unit,
    onPlayNext: (TrackCard) -> Unit,
    onPlayLast: (TrackCard) -> Unit,
    onShare: (TrackCard) -> Unit,
    onAddToPlaylist: (TrackCard) -> Unit,
    offlineDownloadedTrackIds: Set<Long>,
    offlineDownloadingTrackIds: Set<Long>,
    canDownloadForOffline: Boolean,
    onDownloadForOffline: (TrackCard) -> Unit,
    onArtistClick: (ArtistCard) -> Unit,
    connectedDevicesState: ConnectedDevicesState?,
    connectedDevicesError: String?,
    onSelectDevice: (String) -> Unit,
    onCreateJam: () -> Unit,
    onJoinJam: (String) -> Unit,
    onLeaveJam: (String) -> Unit,
    jamInviteQuery: String,
    jamInviteUsers: List<ConnectedJamUser>,
    isJamInviteSearchLoading: Boolean,
    onJamInviteQueryChange: (String) -> Unit,
    onInviteToJam: (String, Long) -> Unit,
) {
    // With no current track the function returns before any UI or remembered state is created.
    val track = playback.currentTrack ?: return
    var menuExpanded by remember { mutableStateOf(false) }
    // These flags survive recomposition but reset to false when the overlay leaves the
    // composition, so the devices panel and played entries start hidden each time it is opened.
    var showDevices by remember { mutableStateOf(false) }
    var showPrevious by remember { mutableStateOf(false) }
    // Holds the slider position while it is dragged; the seek is sent once on release.
    var seekProgress by remember { mutableStateOf<Float?>(null) }
    // The result is a fraction from 0 to 1 for the slider. For example, 30000 ms of 120000 ms
    // gives 0.25. A duration of 0 or less gives 0 instead of dividing by zero, and a position past
    // the end is clamped to 1.
    val progress = if (playback.durationMs > 0) (playback.positionMs.toFloat() / playback.durationMs).coerceIn(0f, 1f) else 0f
    // A track counts as downloaded if its audio is cached or its id is in the offline set. The
    // same test is used for the header menu and for each queue row.
    val isDownloaded = { t: TrackCard -> t.isAudioCached || t.id in offlineDownloadedTrackIds }
    val onBackground = MaterialTheme.colorScheme.onBackground
    // Asks the caller to load the cover whenever the current track's cover URL changes. The bitmap
    // itself comes back through coverBitmap, not through this effect.
    LaunchedEffect(track.coverUrl) { onMediaImageNeeded(track.coverUrl) }

    // Shifts the whole player down by the caller's drag offset, rounded to whole pixels.
    Surface(Modifier.fillMaxSize().offset { IntOffset(0, dragOffset.roundToInt()) }, color = MaterialTheme.colorScheme.background) {
        Column(Modifier.verticalScroll(rememberScrollState()).padding(horizontal = 20.dp, vertical = 12.dp), verticalArrangement = Arrangement.spacedBy(10.dp)) {
            // Each drag delta is added to the offset the caller last passed in and clamped at 0,
            // so the sheet cannot move above the top. On release, an offset of 300 px closes the
            // player, while 100 px snaps it back to 0.
            Row(
                Modifier.fillMaxWidth().draggable(
                    rememberDraggableState { delta -> onDragOffsetChange((dragOffset + delta).coerceAtLeast(0f)) },
                    Orientation.Vertical,
                    onDragStopped = { if (dragOffset > CLOSE_DRAG_PX) onClose() else onDragOffsetChange(0f) },
                ),
                verticalAlignment = Alignment.CenterVertically,
            ) {
                PillAction("Close", primary = false, onClick = onClose)
                Spacer(Modifier.weight(1f))
                // Toggles the devices and jam panel below the controls. The icon turns pink while
                // the panel is open.
                GlyphButton("Devices", { showDevices = !showDevices }, size = 40) {
                    DevicesGlyph(Modifier.size(22.dp), if (showDevices) FurumiNeonPink else onBackground)
                }
                GlyphButton("Share", { onShare(track) }, size = 40, content = shareButtonContent)
                // The Box anchors the context menu to the More button. Every menu action first
                // closes the menu and then calls the matching callback for the current track.
                Box {
                    GlyphButton("More", { menuExpanded = true }, size = 40, content = moreButtonContent)
                    TrackContextMenu(
                        menuExpanded, track.id in likedTrackIds, { menuExpanded = false },
                        { menuExpanded = false; onToggleLike(track.id) },
                        { menuExpanded = false; onPlayNext(track) },
                        { menuExpanded = false; onPlayLast(track) },
                        { menuExpanded = false; onShare(track) },
                        { menuExpanded = false; onAddToPlaylist(track) },
                        isDownloaded(track), track.id in offlineDownloadingTrackIds, canDownloadForOffline,
                        { menuExpanded = false; onDownloadForOffline(track) },
                    )
                }
            }
            MediaArtwork(track.title, track.id, coverBitmap, Modifier.fillMaxWidth().aspectRatio(1f), 12)
            Row(verticalAlignment = Alignment.CenterVertically) {
                Column(Modifier.weight(1f)) {
                    Text(track.title, color = onBackground, style = MaterialTheme.typography.headlineMedium, maxLines = 2, overflow = TextOverflow.Ellipsis)
                    // Each artist with an id opens its page; without ids the plain subtitle is shown.
                    if (track.artistRefs.isEmpty()) Text(track.trackSubtitle(), color = FurumiTextMuted)
                    Row {
                        // Each artist name is a separate clickable label. The card it opens
                        // carries only the id and name; the other fields are null or 0.
                        track.artistRefs.forEach { ref ->
                            Text(
                                ref.name,
                                Modifier.clip(RoundedCornerShape(6.dp)).clickable { onArtistClick(ArtistCard(ref.id, ref.name, null, 0, 0)) }.padding(end = 10.dp),
                                color = FurumiTextMuted, style = MaterialTheme.typography.bodyLarge,
                            )
                        }
                    }
                }
                // The heart and its label both follow membership in likedTrackIds, so they update
                // once the caller changes that set.
                val liked = track.id in likedTrackIds
                GlyphButton(if (liked) "Unlike" else "Like", { onToggleLike(track.id) }, size = 44) { HeartGlyph(liked, Modifier.size(28.dp)) }
            }
            // While dragging, the thumb follows seekProgress instead of playback. On release,
            // onSeek gets the dragged fraction in 0 to 1, and clearing the value lets the thumb
            // follow playback again. If seekProgress is still null at release, no seek is sent.
            Slider(
                seekProgress ?: progress, { seekProgress = it },
                onValueChangeFinished = { seekProgress?.let(onSeek); seekProgress = null },
                colors = SliderDefaults.colors(thumbColor = FurumiNeonPink, activeTrackColor = FurumiNeonPink, inactiveTrackColor = FurumiLine),
            )
            Row {
                // Milliseconds are cut down to whole seconds before formatting, so 61999 ms is
                // shown as 61 seconds.
                Text(formatDuration((playback.positionMs / 1000).toInt()), color = FurumiTextMuted)
                Spacer(Modifier.weight(1f))
                Text(formatDuration((playback.durationMs / 1000).toInt()), color = FurumiTextMuted)
            }
            Row(Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.SpaceEvenly, verticalAlignment = Alignment.CenterVertically) {
                GlyphButton("Shuffle", onToggleShuffle, size = 44) { ShuffleGlyph(Modifier.size(24.dp), if (playback.shuffle) FurumiNeonPink else FurumiTextMuted) }
                GlyphButton("Previous", onPrevious, size = 44, content = previousButtonContent)
                // The label switches between Pause and Play with isPlaying; the same callback
                // handles both.
                GlyphButton(if (playback.isPlaying) "Pause" else "Play", onPlayPause, Modifier.background(FurumiNeonPink, CircleShape), size = 64) {
                    PlaybackGlyph(playback, 30, 26)
                }
                GlyphButton("Next", onNext, size = 44, content = nextButtonContent)
                GlyphButton("Repeat", onCycleRepeat, size = 44) {
                    // Any repeat mode other than "off", in any letter case, is tinted pink. The
                    // mode string is also passed to the glyph to draw.
                    RepeatGlyph(Modifier.size(24.dp), if (playback.repeatMode.equals("off", true)) FurumiTextMuted else FurumiNeonPink, playback.repeatMode)
                }
            }
            if (showDevices) {
                DevicesAndJam(
                    connectedDevicesState, connectedDevicesError, onSelectDevice, onCreateJam, onJoinJam, onLeaveJam,
                    jamInviteQuery, jamInviteUsers, isJamInviteSearchLoading, onJamInviteQueryChange, onInviteToJam,
                )
            }
            SectionTitle("Queue")
            // Played entries stay hidden until "Show previous" is tapped.
            if (!showPrevious && playback.currentIndex > 0) {
                Surface(onClick = { showPrevious = true }, shape = CircleShape, color = FurumiSurface, content = showPreviousLabel)
            }
            // Entries before currentIndex are skipped until showPrevious is set. The index passed
            // to onQueueTrackClick is always the position in the full queue, even while earlier
            // rows are hidden.
            playback.queue.forEachIndexed { index, queued ->
                if (index < playback.currentIndex && !showPrevious) return@forEachIndexed
                // Each row looks up its cover in mediaImages by URL and can request it through
                // onMediaImageNeeded.
                QueueTrackRow(
                    queued, mediaImageFor(mediaImages, queued.coverUrl), queued.id in likedTrackIds,
                    isPlayed = index < playback.currentIndex, isCurrent = index == playback.currentIndex,
                    isDownloadedForOffline = isDownloaded(queued), isDownloadingForOffline = queued.id in offlineDownloadingTrackIds,
                    canDownloadForOffline = canDownloadForOffline, onMediaImageNeeded = onMediaImageNeeded,
                    onClick = { onQueueTrackClick(queued, index) }, onToggleLike = { onToggleLike(queued.id) },
                    onPlayNext = { onPlayNext(queued) }, onPlayLast = { onPlayLast(queued) }, onShare = { onShare(queued) },
                    onAddToPlaylist = { onAddToPlaylist(queued) }, onDownloadForOffline = { onDownloadForOffline(queued) },
                )
            }
        }
    }
}

/** The device list, the current jam with its members, start/join/leave, and the invite search. */
@Composable
private fun DevicesAndJam(
    state: ConnectedDevicesState?,
    error: String?,
    onSelectDevice: (String) -> Unit,
    onCreateJam: () -> Unit,
    onJoinJam: (String) -> Unit,
    onLeaveJam: (String) -> Unit,
    inviteQuery: String,
    inviteUsers: List<ConnectedJamUser>,
    isInviteSearchLoading: Boolean,
    onInviteQueryChange: (String) -> Unit,
    onInviteToJam: (String, Long) -> Unit,
) {
    val onBackground = MaterialTheme.colorScheme.onBackground
    Column(verticalArrangement = Arrangement.spacedBy(8.dp)) {
        DeviceList(state, error, onSelectDevice)
        SectionTitle("Jam")
        // A null state gives an empty jam list, so only the start button is shown.
        val jams = state?.jams.orEmpty()
        // The current jam is preferred when the user is a member of it. Otherwise the first jam
        // the user belongs to is used. For example, if currentJamId names a jam the user is not
        // in, a later jam they did join is shown instead.
        val current = jams.firstOrNull { it.id == state?.currentJamId && it.isMember } ?: jams.firstOrNull { it.isMember }
        // Without a current jam, a Join button appears for each active jam, and return@Column
        // skips the member list and invite search.
        if (current == null) {
            PillAction("Start jam", primary = true, onClick = onCreateJam)
            jams.filter { it.isActive }.forEach { jam -> PillAction("Join jam", primary = false) { onJoinJam(jam.id) } }
            return@Column
        }
        // A member's label gets " (you)" for the current user and " (invited)" until they join.
        // Invited members are shown in the muted color.
        current.members.forEach { member ->
            Text(
                member.name + (if (member.isCurrentUser) " (you)" else "") + (if (member.isJoined) "" else " (invited)"),
                color = if (member.isJoined) onBackground else FurumiTextMuted,
            )
        }
        PillAction("Leave jam", primary = false) { onLeaveJam(current.id) }
        // The query text is controlled by the caller: each keystroke goes to onInviteQueryChange,
        // and results come back as inviteUsers.
        OutlinedTextField(
            inviteQuery, onInviteQueryChange, Modifier.fillMaxWidth(), placeholder = searchUserPlaceholder, singleLine = true,
            trailingIcon = {
                Box(Modifier.padding(end = 6.dp).size(36.dp).background(FurumiNeonPink, CircleShape), contentAlignment = Alignment.Center) { searchIconContent() }
            },
        )
        // The spinner appears above the results while a search runs; the previous results stay
        // listed below it.
        if (isInviteSearchLoading) CircularProgressIndicator(Modifier.size(20.dp), color = FurumiNeonPink, strokeWidth = 2.dp)
        inviteUsers.forEach { user ->
            Row(Modifier.fillMaxWidth().height(48.dp), verticalAlignment = Alignment.CenterVertically) {
                Text(user.displayLabel, Modifier.weight(1f), color = onBackground)
                // Invites this user into the jam chosen above, by jam id and user id.
                PillAction("Invite", primary = false) { onInviteToJam(current.id, user.id) }
                Spacer(Modifier.width(2.dp))
            }
        }
    }
}
