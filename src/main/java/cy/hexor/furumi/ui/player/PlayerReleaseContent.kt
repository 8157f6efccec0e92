/*
 * Draws the release, playlist and artist detail pages of the player from a PlayerUiState, passing
 * every tap back up through callbacks. Each page picks its subject from the loaded detail or,
 * failing that, from the card the user selected, and draws nothing when neither exists. It asks
 * for artwork through onMediaImageNeeded in a LaunchedEffect keyed on the image URL. It then draws
 * a back row, a hero with Play and Shuffle, and a body that is a spinner, an error card with
 * Retry, or track rows. Per-track callbacks are wrapped into lambdas bound to one track, so the
 * rows below take no track argument.
 */
package cy.hexor.furumi.ui.player

import android.graphics.Bitmap
import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import cy.hexor.furumi.domain.model.ArtistCard
import cy.hexor.furumi.domain.model.PlaylistCard
import cy.hexor.furumi.domain.model.ReleaseCard
import cy.hexor.furumi.domain.model.TrackCard
import cy.hexor.furumi.ui.theme.FurumiLine
import cy.hexor.furumi.ui.theme.FurumiNeonPink
import cy.hexor.furumi.ui.theme.FurumiSurface
import cy.hexor.furumi.ui.theme.FurumiTextMuted

/**
 * Release page: hero first, then a body chosen from the release-detail loading, error and data
 * fields of uiState.
 */
@Composable
fun ReleaseDetailContent(
    uiState: PlayerUiState,
    onBack: () -> Unit,
    onRetry: () -> Unit,
    onMediaImageNeeded: (String?) -> Unit,
    onPlayClick: () -> Unit,
    onShuffleClick: () -> Unit,
    onTrackClick: (TrackCard) -> Unit,
    onToggleLike: (Long) -> Unit,
    onPlayNext: (TrackCard) -> Unit,
    onPlayLast: (TrackCard) -> Unit,
    onShare: (TrackCard) -> Unit,
    onAddToPlaylist: (TrackCard) -> Unit,
    onDownloadForOffline: (TrackCard) -> Unit,
) {
    // Falling back to selectedRelease lets the hero show while the detail is still loading; with
    // both null the page returns early and draws nothing.
    val release = uiState.releaseDetail?.release ?: uiState.selectedRelease ?: return
    // Looked up in mediaImages by the cover URL, so it can be null until onMediaImageNeeded has
    // been answered and uiState carries the image.
    val bitmap = mediaImageFor(uiState.mediaImages, release.coverUrl)
    // Before the detail arrives this is empty, and releaseArtistsText gets an empty list.
    val artists = uiState.releaseDetail?.artists.orEmpty()
    // Keyed on the cover URL, so the image is requested once per cover rather than on every
    // recomposition, and again when the shown release changes.
    LaunchedEffect(release.coverUrl) { onMediaImageNeeded(release.coverUrl) }
    Column(
        Modifier
            .fillMaxWidth()
            .padding(horizontal = 20.dp, vertical = 20.dp),
        verticalArrangement = Arrangement.Top,
    ) {
        DetailBackRow("Release", onBack)
        Spacer(Modifier.height(20.dp))
        ReleaseDetailHero(
            release = release,
            artistsText = releaseArtistsText(artists),
            bitmap = bitmap,
            onPlayClick = onPlayClick,
            onShuffleClick = onShuffleClick,
        )
        Spacer(Modifier.height(28.dp))
        // The spinner and the error card appear only while no detail exists, so a detail already
        // shown stays on screen through a reload or a later error; with no detail, no load and no
        // error the body is empty.
        when {
            uiState.isReleaseDetailLoading && uiState.releaseDetail == null -> LoadingIndicator()
            uiState.releaseDetailError != null && uiState.releaseDetail == null -> ReleaseDetailError(uiState.releaseDetailError, onRetry)
            uiState.releaseDetail != null -> ReleaseTracksSection(
                uiState = uiState,
                tracks = uiState.releaseDetail.tracks,
                likedTrackIds = uiState.likedTrackIds,
                onTrackClick = onTrackClick,
                onToggleLike = onToggleLike,
                onPlayNext = onPlayNext,
                onPlayLast = onPlayLast,
                onShare = onShare,
                onAddToPlaylist = onAddToPlaylist,
                onDownloadForOffline = onDownloadForOffline,
            )
        }
        Spacer(Modifier.height(24.dp))
    }
}

/**
 * Centred artwork over left-aligned title, artist line and meta line, with Play and Shuffle
 * sharing one row.
 */
@Composable
fun ReleaseDetailHero(
    release: ReleaseCard,
    artistsText: String,
    bitmap: Bitmap?,
    onPlayClick: () -> Unit,
    onShuffleClick: () -> Unit,
) {
    Column(verticalArrangement = Arrangement.Top, horizontalAlignment = Alignment.Start) {
        // Only the artwork is centred; align overrides the column's Start alignment for this child
        // alone.
        MediaArtwork(
            title = release.title,
            id = release.id,
            bitmap = bitmap,
            modifier = Modifier
                .size(210.dp)
                .align(Alignment.CenterHorizontally),
            radiusDp = 10,
        )
        Spacer(Modifier.height(22.dp))
        Text(
            text = release.title,
            color = MaterialTheme.colorScheme.onBackground,
            style = MaterialTheme.typography.headlineMedium,
            maxLines = 2,
            overflow = TextOverflow.Ellipsis,
        )
        Spacer(Modifier.height(8.dp))
        // Single line with ellipsis, so a long list of artists is cut off rather than wrapping.
        Text(artistsText, color = MaterialTheme.colorScheme.onBackground, style = MaterialTheme.typography.bodyLarge, maxLines = 1, overflow = TextOverflow.Ellipsis)
        Spacer(Modifier.height(4.dp))
        Text(releaseMeta(release), color = FurumiTextMuted, style = MaterialTheme.typography.bodyMedium, maxLines = 1, overflow = TextOverflow.Ellipsis)
        Spacer(Modifier.height(18.dp))
        Row(Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.Start, verticalAlignment = Alignment.CenterVertically) {
            // Both pills take weight 1f, so Play and Shuffle split the row width left after the
            // 12dp spacer equally.
            PillAction("Play", primary = true, Modifier.weight(1f), onPlayClick)
            Spacer(Modifier.width(12.dp))
            PillAction("Shuffle", primary = false, Modifier.weight(1f), onShuffleClick)
        }
    }
}

/**
 * Fills the width in a 180dp-tall box with the spinner centred; the release, playlist and artist
 * pages all use it.
 */
@Composable
fun LoadingIndicator() {
    Box(Modifier
        .fillMaxWidth()
        .height(180.dp), contentAlignment = Alignment.Center) {
        CircularProgressIndicator(color = FurumiNeonPink, strokeWidth = 2.dp)
    }
}

/**
 * Bordered card with a fixed heading, the given message in muted text below it, and a Retry pill
 * that calls onRetry.
 */
@Composable
fun ReleaseDetailError(message: String, onRetry: () -> Unit) {
    Surface(Modifier.fillMaxWidth(), shape = RoundedCornerShape(12.dp), color = FurumiSurface, border = BorderStroke(1.dp, FurumiLine)) {
        Column(Modifier.padding(16.dp), verticalArrangement = Arrangement.Top, horizontalAlignment = Alignment.Start) {
            Text("Could not load release", color = MaterialTheme.colorScheme.onBackground, style = MaterialTheme.typography.titleMedium)
            Spacer(Modifier.height(6.dp))
            Text(message, color = FurumiTextMuted, style = MaterialTheme.typography.bodyMedium)
            Spacer(Modifier.height(14.dp))
            PillAction("Retry", primary = true, onClick = onRetry)
        }
    }
}

/**
 * Track list of a release, split by disc, with each row's like, offline and menu callbacks bound
 * to that track.
 */
@Composable
fun ReleaseTracksSection(
    uiState: PlayerUiState,
    tracks: List<TrackCard>,
    likedTrackIds: Set<Long>,
    onTrackClick: (TrackCard) -> Unit,
    onToggleLike: (Long) -> Unit,
    onPlayNext: (TrackCard) -> Unit,
    onPlayLast: (TrackCard) -> Unit,
    onShare: (TrackCard) -> Unit,
    onAddToPlaylist: (TrackCard) -> Unit,
    onDownloadForOffline: (TrackCard) -> Unit,
) {
    SectionTitle("Tracks")
    Spacer(Modifier.height(12.dp))
    // An empty list shows a "No tracks" card and returns before any grouping, so no disc headers
    // appear.
    if (tracks.isEmpty()) {
        Surface(Modifier.fillMaxWidth(), shape = RoundedCornerShape(12.dp), color = FurumiSurface, border = BorderStroke(1.dp, FurumiLine)) {
            Text("No tracks", color = MaterialTheme.colorScheme.onBackground, style = MaterialTheme.typography.bodyMedium, modifier = Modifier.padding(16.dp))
        }
        return
    }
    // Tracks without a disc number count as disc 1
    val groupedTracks = tracks.groupBy { it.discNumber ?: 1 }.toSortedMap()
    Column(verticalArrangement = Arrangement.spacedBy(12.dp), horizontalAlignment = Alignment.Start) {
        // A "Disc N" header is drawn only when there are at least two discs, so a single-disc
        // release, including one with no disc numbers, shows plain rows.
        groupedTracks.forEach { (discNumber, discTracks) ->
            if (groupedTracks.size > 1) {
                Text("Disc $discNumber", color = FurumiTextMuted, style = MaterialTheme.typography.labelLarge)
            }
            // A track without a number shows its position within the disc, which restarts at 1 for
            // each disc, e.g. discs of 10 and 8 tracks show 1–10 and 1–8.
            discTracks.forEachIndexed { index, track ->
                ReleaseTrackRow(
                    fallbackIndex = index + 1,
                    track = track,
                    isLiked = track.id in likedTrackIds,
                    isDownloadedForOffline = uiState.isDownloadedForOffline(track),
                    isDownloadingForOffline = uiState.isDownloadingForOffline(track),
                    canDownloadForOffline = uiState.canStartOfflineDownload(),
                    onTrackClick = onTrackClick,
                    onToggleLike = { onToggleLike(track.id) },
                    onPlayNext = { onPlayNext(track) },
                    onPlayLast = { onPlayLast(track) },
                    onShare = { onShare(track) },
                    onAddToPlaylist = { onAddToPlaylist(track) },
                    onDownloadForOffline = { onDownloadForOffline(track) },
                )
            }
        }
    }
}

/**
 * Tappable "back" row; clip comes before clickable so the press ripple keeps the rounded shape,
 * and padding after it falls inside the touch area.
 */
@Composable
private fun DetailBackRow(label: String, onBack: () -> Unit) {
    Row(
        Modifier.clip(RoundedCornerShape(8.dp)).clickable(onClick = onBack).padding(horizontal = 2.dp, vertical = 8.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        BackGlyph(Modifier.size(20.dp), MaterialTheme.colorScheme.onBackground)
        Spacer(Modifier.width(8.dp))
        Text(label, color = MaterialTheme.colorScheme.onBackground, style = MaterialTheme.typography.labelLarge)
    }
}

/** Artwork, title, a meta line and the Play and Shuffle pills shared by the playlist and artist pages. */
@Composable
private fun DetailHero(title: String, id: Long, bitmap: Bitmap?, radiusDp: Int, meta: String, onPlayClick: () -> Unit, onShuffleClick: () -> Unit) {
    Column(Modifier.fillMaxWidth()) {
        // Artwork is 180dp here against 210dp on the release hero; the caller's radiusDp gives 10
        // for playlists and 90 for artists.
        MediaArtwork(title, id, bitmap, Modifier.size(180.dp).align(Alignment.CenterHorizontally), radiusDp)
        Spacer(Modifier.height(18.dp))
        Text(title, color = MaterialTheme.colorScheme.onBackground, style = MaterialTheme.typography.headlineMedium, maxLines = 2, overflow = TextOverflow.Ellipsis)
        Text(meta, color = FurumiTextMuted, style = MaterialTheme.typography.bodyMedium)
        Spacer(Modifier.height(14.dp))
        Row(Modifier.fillMaxWidth()) {
            PillAction("Play", primary = true, Modifier.weight(1f), onPlayClick)
            Spacer(Modifier.width(12.dp))
            PillAction("Shuffle", primary = false, Modifier.weight(1f), onShuffleClick)
        }
    }
}

/**
 * Playlist page: hero, optional description, offline-download and delete pills, then the numbered
 * track rows.
 */
@Composable
fun PlaylistDetailContent(
    uiState: PlayerUiState,
    onBack: () -> Unit,
    onRetry: () -> Unit,
    onMediaImageNeeded: (String?) -> Unit,
    onPlayClick: () -> Unit,
    onShuffleClick: () -> Unit,
    onTrackClick: (TrackCard) -> Unit,
    onToggleLike: (Long) -> Unit,
    onPlayNext: (TrackCard) -> Unit,
    onPlayLast: (TrackCard) -> Unit,
    onShare: (TrackCard) -> Unit,
    onAddToPlaylist: (TrackCard) -> Unit,
    onDownloadForOffline: (TrackCard) -> Unit,
    onDownloadPlaylistForOffline: () -> Unit,
    onDeletePlaylist: (PlaylistCard) -> Unit,
) {
    val detail = uiState.playlistDetail
    val playlist = detail?.playlist ?: uiState.selectedPlaylist ?: return
    // The cover is the first preview URL stored for this playlist id, else the first track with a
    // non-null coverUrl, e.g. tracks with covers null, "a", "b" give "a"; with neither source it
    // is null.
    val coverUrl = uiState.playlistPreviewCoverUrls[playlist.id]?.firstOrNull() ?: detail?.tracks?.firstNotNullOfOrNull { it.coverUrl }
    // Re-keyed on coverUrl, so the request repeats when the detail loads and supplies a cover the
    // preview lacked.
    LaunchedEffect(coverUrl) { onMediaImageNeeded(coverUrl) }
    Column(Modifier.fillMaxWidth().padding(20.dp), verticalArrangement = Arrangement.spacedBy(8.dp)) {
        DetailBackRow("Playlist", onBack)
        DetailHero(playlist.title, playlist.id, mediaImageFor(uiState.mediaImages, coverUrl), 10, playlistMeta(playlist), onPlayClick, onShuffleClick)
        // The description line is skipped when it is null, empty or only whitespace.
        detail?.description?.takeIf { it.isNotBlank() }?.let { Text(it, color = FurumiTextMuted, style = MaterialTheme.typography.bodyMedium) }
        Row(Modifier.fillMaxWidth()) {
            // The download pill appears only when an offline download can start; while this
            // playlist is downloading its label changes and a tap does nothing.
            if (uiState.canStartOfflineDownload()) {
                val downloading = playlist.id in uiState.offlineDownloadingPlaylistIds
                PillAction(if (downloading) "Downloading..." else "Download offline", primary = false, Modifier.weight(1f)) {
                    if (!downloading) onDownloadPlaylistForOffline()
                }
                // The spacer lives in this branch, so the delete pill has no gap before it when
                // the download pill is hidden.
                Spacer(Modifier.width(12.dp))
            }
            // Shown only when canDeleteUserPlaylist allows it; the playlist card is passed back so
            // the caller knows which one to delete.
            if (playlist.canDeleteUserPlaylist()) PillAction("Delete playlist", primary = false, Modifier.weight(1f)) { onDeletePlaylist(playlist) }
        }
        when {
            // Same order as the release page: spinner or error only while no detail exists, then a
            // placeholder for an empty list, then the rows.
            uiState.isPlaylistDetailLoading && detail == null -> LoadingIndicator()
            uiState.playlistDetailError != null && detail == null -> ErrorCard("Could not load playlist", uiState.playlistDetailError, onRetry)
            detail != null && detail.tracks.isEmpty() -> noTracksPlaceholder()
            // Rows are numbered by list position starting at 1, and each gets its own artwork,
            // like state and offline flags from uiState.
            detail != null -> detail.tracks.forEachIndexed { index, track ->
                PlaylistTrackRow(
                    index + 1, track, mediaImageFor(uiState.mediaImages, track.coverUrl), track.id in uiState.likedTrackIds,
                    uiState.isDownloadedForOffline(track), uiState.isDownloadingForOffline(track), uiState.canStartOfflineDownload(),
                    onMediaImageNeeded, onTrackClick, { onToggleLike(track.id) }, { onPlayNext(track) }, { onPlayLast(track) },
                    { onShare(track) }, { onAddToPlaylist(track) }, { onDownloadForOffline(track) },
                )
            }
        }
    }
}

/** A titled list of tracks numbered from 1, shown by search and the artist page; nothing when empty. */
@Composable
internal fun TrackSection(
    title: String,
    tracks: List<TrackCard>,
    uiState: PlayerUiState,
    onMediaImageNeeded: (String?) -> Unit,
    onTrackClick: (TrackCard) -> Unit,
    onToggleLike: (Long) -> Unit,
    onPlayNext: (TrackCard) -> Unit,
    onPlayLast: (TrackCard) -> Unit,
    onShare: (TrackCard) -> Unit,
    onAddToPlaylist: (TrackCard) -> Unit,
    onDownloadForOffline: (TrackCard) -> Unit,
) {
    if (tracks.isNotEmpty()) SectionTitle(title)
    // Unlike the release page there is no disc split: numbering runs 1 to n over the whole list,
    // and each row gets its own artwork lookup.
    tracks.forEachIndexed { index, track ->
        ArtistDetailTrackRow(
            index + 1, track, mediaImageFor(uiState.mediaImages, track.coverUrl), track.id in uiState.likedTrackIds,
            uiState.isDownloadedForOffline(track), uiState.isDownloadingForOffline(track), uiState.canStartOfflineDownload(),
            onMediaImageNeeded, onTrackClick, { onToggleLike(track.id) }, { onPlayNext(track) }, { onPlayLast(track) },
            { onShare(track) }, { onAddToPlaylist(track) }, { onDownloadForOffline(track) },
        )
    }
}

/** Album, single and EP sections in that order, then anything else. */
internal fun releaseSections(releases: List<ReleaseCard>): List<ReleaseSection> =
    releases.groupBy { it.releaseType?.lowercase() ?: "other" }
        .map { (key, list) ->
            val title = when (key) { "album" -> "Albums"; "single" -> "Singles"; "ep" -> "EPs"; else -> "Other releases" }
            // Keys are lowercased, so "Album" and "ALBUM" share one section, and a null type
            // becomes "other"; each other unknown type, e.g. "compilation", still gets its own
            // section, also titled "Other releases".
            ReleaseSection(key, title, list)
        }
        .sortedBy { listOf("album", "single", "ep").indexOf(it.key).let { i -> if (i < 0) 3 else i } }

/**
 * Artist page: hero with release and track counts, then top tracks, featured tracks and release
 * sections once the detail has loaded.
 */
@Composable
fun ArtistDetailContent(
    uiState: PlayerUiState,
    onBack: () -> Unit,
    onRetry: () -> Unit,
    onMediaImageNeeded: (String?) -> Unit,
    onPlayClick: () -> Unit,
    onShuffleClick: () -> Unit,
    onTrackClick: (TrackCard) -> Unit,
    onReleaseClick: (ReleaseCard) -> Unit,
    onToggleLike: (Long) -> Unit,
    onPlayNext: (TrackCard) -> Unit,
    onPlayLast: (TrackCard) -> Unit,
    onShare: (TrackCard) -> Unit,
    onAddToPlaylist: (TrackCard) -> Unit,
    onDownloadForOffline: (TrackCard) -> Unit,
) {
    val detail = uiState.artistDetail
    // As on the other pages, the selected artist stands in until the detail loads, and the page
    // draws nothing if neither exists.
    val artist: ArtistCard = detail?.artist ?: uiState.selectedArtist ?: return
    LaunchedEffect(artist.imageUrl) { onMediaImageNeeded(artist.imageUrl) }
    // Binds the shared state and callbacks once, so the two track sections below differ only in
    // title and list.
    val trackRows: @Composable (String, List<TrackCard>) -> Unit = { title, tracks ->
        TrackSection(
            title, tracks, uiState, onMediaImageNeeded, onTrackClick, onToggleLike, onPlayNext, onPlayLast, onShare,
            onAddToPlaylist, onDownloadForOffline,
        )
    }
    Column(Modifier.fillMaxWidth().padding(20.dp), verticalArrangement = Arrangement.spacedBy(8.dp)) {
        DetailBackRow("Artist", onBack)
        // A radius of 90 on 180dp artwork draws the artist image as a circle; the counts come from
        // the artist card, not from the loaded lists.
        DetailHero(
            artist.name, artist.id, mediaImageFor(uiState.mediaImages, artist.imageUrl), 90,
            "${artist.releaseCount} releases · ${artist.trackCount} tracks", onPlayClick, onShuffleClick,
        )
        // Same order as the other pages: spinner or error only while no detail exists; once a
        // detail is present it is shown even during a reload.
        when {
            uiState.isArtistDetailLoading && detail == null -> LoadingIndicator()
            uiState.artistDetailError != null && detail == null -> ErrorCard("Could not load artist", uiState.artistDetailError, onRetry)
            detail != null -> {
                // An empty list here draws nothing at all, as TrackSection skips its title when
                // there are no tracks.
                trackRows("Top tracks", detail.topTracks)
                trackRows("Featured on", detail.featuredTracks)
                // Sections come in the order album, single, EP, then the rest; each release is a
                // tappable row with a small corner radius that calls onReleaseClick.
                releaseSections(detail.releases).forEach { section ->
                    SectionTitle(section.title)
                    section.releases.forEach { release ->
                        MediaRow(
                            release.title, releaseMeta(release), release.id, release.coverUrl,
                            mediaImageFor(uiState.mediaImages, release.coverUrl), 6, onMediaImageNeeded,
                        ) { onReleaseClick(release) }
                    }
                }
            }
        }
    }
}
