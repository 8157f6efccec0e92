/*
 * Composable building blocks for the player's three tabs, plus the now-playing bar and the bottom
 * navigation. Each piece draws from PlayerUiState or AudioPlaybackState and reports taps through
 * callbacks, holding nothing itself except scroll positions. Images follow one path. A row asks
 * for its URL through onMediaImageNeeded when shown, and bitmaps arrive in the mediaImages map,
 * where mediaImageFor finds them. Until then MediaArtwork draws a coloured placeholder. Small
 * helpers format durations, subtitles and meta lines.
 */
package cy.hexor.furumi.ui.player

import android.graphics.Bitmap
import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxScope
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.asImageBitmap
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import cy.hexor.furumi.domain.model.ArtistCard
import cy.hexor.furumi.domain.model.OfflineState
import cy.hexor.furumi.domain.model.PlaylistCard
import cy.hexor.furumi.domain.model.ReleaseCard
import cy.hexor.furumi.domain.model.TrackCard
import cy.hexor.furumi.playback.AudioPlaybackState
import cy.hexor.furumi.ui.theme.FurumiBlack
import cy.hexor.furumi.ui.theme.FurumiHotOrange
import cy.hexor.furumi.ui.theme.FurumiLine
import cy.hexor.furumi.ui.theme.FurumiNeonPink
import cy.hexor.furumi.ui.theme.FurumiSurface
import cy.hexor.furumi.ui.theme.FurumiTextMuted

/**
 * The bottom bar lists these in declaration order and uses their names as labels, so reordering or
 * renaming changes what users see.
 */
enum class PlayerTab { Global, Search, Library }

/** Exact URL first, then an image loaded under an equivalent URL. */
fun mediaImageFor(mediaImages: Map<String, Bitmap>, url: String?): Bitmap? {
    // Null or blank URLs never have an image, so no lookup is made.
    if (url.isNullOrBlank()) return null
    return mediaImages[url] ?: mediaImages.findEquivalentMediaImage(url)
}

/** Joined artists, else the release title, else "Unknown artist". */
fun TrackCard.trackSubtitle(): String =
    artists.joinToString(", ").ifBlank { releaseTitle ?: "" }.ifBlank { "Unknown artist" }

/** 185 gives "3:05"; an unknown duration gives "--:--". */
fun formatDuration(seconds: Int?): String =
    if (seconds == null || seconds < 0) "--:--" else "%d:%02d".format(seconds / 60, seconds % 60)

/**
 * An empty list gives "Unknown artist", and two artists give "A, B".
 */
fun releaseArtistsText(artists: List<ArtistCard>): String =
    artists.joinToString(", ") { it.name }.ifBlank { "Unknown artist" }

/**
 * A missing type or year is left out. Type "album", year 2020 and 10 tracks give "Album · 2020 ·
 * 10 tracks"; without the year, "Album · 10 tracks".
 */
fun releaseMeta(release: ReleaseCard): String = listOfNotNull(
    release.releaseType?.replaceFirstChar { it.uppercase() },
    release.year?.toString(),
    "${release.trackCount} tracks",
).joinToString(" · ")

/**
 * The owner appears only for someone else's playlist with a non-blank owner name: 12 tracks,
 * public, owned by X gives "12 tracks · Public · by X".
 */
fun playlistMeta(playlist: PlaylistCard): String = listOfNotNull(
    "${playlist.trackCount} tracks",
    if (playlist.isPublic) "Public" else "Private",
    playlist.ownerName?.takeIf { it.isNotBlank() && !playlist.isOwn }?.let { "by $it" },
).joinToString(" · ")

/**
 * Six colours; artistArtworkColors pairs entries two apart.
 */
private val artworkPalette = listOf(
    Color(0xFFFF3EA5), Color(0xFF7B2FF7), Color(0xFFFF7A2F), Color(0xFF2FB8FF), Color(0xFF2FFFA8), Color(0xFFFFD23F),
)

/** Two palette colours picked from the seed, so one id always gets the same placeholder. */
fun artistArtworkColors(seed: Long): List<Color> {
    // floorMod keeps negative ids in range. Seed 7 picks 1 and 3; seed -1 picks 5 and (5 + 2) % 6
    // = 1. The second colour is drawn at 60% alpha.
    val first = Math.floorMod(seed, artworkPalette.size.toLong()).toInt()
    return listOf(artworkPalette[first], artworkPalette[(first + 2) % artworkPalette.size].copy(alpha = 0.6f))
}

@Composable
fun AlbumArtwork(colors: List<Color>, modifier: Modifier = Modifier, radiusDp: Int) {
    // The default linear gradient runs from the top-left to the bottom-right corner in the given
    // colour order.
    Box(modifier.clip(RoundedCornerShape(radiusDp.dp)).background(Brush.linearGradient(colors)))
}

/** The bitmap when loaded, else a placeholder coloured by id with the title's first letter. */
@Composable
fun MediaArtwork(title: String, id: Long, bitmap: Bitmap?, modifier: Modifier = Modifier, radiusDp: Int) {
    // The loaded bitmap is cropped to fill the rounded shape. The placeholder instead layers the
    // title's first letter over the id's gradient and takes its size from the caller's modifier.
    if (bitmap != null) {
        Image(bitmap.asImageBitmap(), title, modifier.clip(RoundedCornerShape(radiusDp.dp)), contentScale = ContentScale.Crop)
    } else {
        Box(modifier, contentAlignment = Alignment.Center) {
            AlbumArtwork(artistArtworkColors(id), Modifier.fillMaxSize(), radiusDp)
            Text(title.take(1).uppercase(), color = FurumiBlack, style = MaterialTheme.typography.titleMedium)
        }
    }
}

@Composable
fun PillAction(text: String, primary: Boolean, modifier: Modifier = Modifier, onClick: () -> Unit) {
    // Primary actions are filled; others are outlined with the line colour and take the theme's
    // text colour.
    if (primary) {
        Button(onClick, modifier, shape = CircleShape, colors = ButtonDefaults.buttonColors(containerColor = FurumiNeonPink, contentColor = FurumiBlack)) { Text(text) }
    } else {
        OutlinedButton(onClick, modifier, shape = CircleShape, border = BorderStroke(1.dp, FurumiLine), colors = ButtonDefaults.outlinedButtonColors(contentColor = MaterialTheme.colorScheme.onBackground)) { Text(text) }
    }
}

@Composable
fun SectionTitle(text: String) {
    Text(text, color = MaterialTheme.colorScheme.onBackground, style = MaterialTheme.typography.titleMedium)
}

/** A round tap target for a glyph; the label is read out and lets tests find it. */
@Composable
internal fun GlyphButton(label: String, onClick: () -> Unit, modifier: Modifier = Modifier, size: Int = 36, content: @Composable BoxScope.() -> Unit) {
    // Clipping before clickable keeps the ripple inside the circle; size is in dp, 36 by default.
    Box(
        modifier.size(size.dp).clip(CircleShape).clickable(onClick = onClick).semantics { contentDescription = label },
        contentAlignment = Alignment.Center,
        content = content,
    )
}

@Composable
fun ErrorCard(title: String, message: String, onRetry: () -> Unit) {
    // Shared by the artist, search and playlist failures, each passing its own retry callback.
    Surface(Modifier.fillMaxWidth(), shape = RoundedCornerShape(12.dp), color = FurumiSurface, border = BorderStroke(1.dp, FurumiLine)) {
        Column(Modifier.padding(16.dp)) {
            Text(title, color = MaterialTheme.colorScheme.onBackground, style = MaterialTheme.typography.titleMedium)
            Text(message, color = FurumiTextMuted, style = MaterialTheme.typography.bodyMedium)
            Spacer(Modifier.height(10.dp))
            PillAction("Retry", primary = true, onClick = onRetry)
        }
    }
}

@Composable
private fun TabHeader(title: String, onProfileClick: () -> Unit) {
    // The title takes the remaining width, so Profile sits at the right edge. The spacer is
    // emitted into the caller's column, after the row.
    Row(Modifier.fillMaxWidth(), verticalAlignment = Alignment.CenterVertically) {
        Text(title, Modifier.weight(1f), color = MaterialTheme.colorScheme.onBackground, style = MaterialTheme.typography.headlineMedium)
        PillAction("Profile", primary = false, onClick = onProfileClick)
    }
    Spacer(Modifier.height(16.dp))
}

@Composable
internal fun MediaRow(title: String, subtitle: String, id: Long, imageUrl: String?, bitmap: Bitmap?, radiusDp: Int, onMediaImageNeeded: (String?) -> Unit, onClick: () -> Unit) {
    // Keyed on the URL, so the request goes out when the row enters composition and again only
    // when its URL changes; a null URL is passed on too.
    LaunchedEffect(imageUrl) { onMediaImageNeeded(imageUrl) }
    Row(
        Modifier.fillMaxWidth().clip(RoundedCornerShape(8.dp)).clickable(onClick = onClick).padding(vertical = 4.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        MediaArtwork(title, id, bitmap, Modifier.size(52.dp), radiusDp)
        Spacer(Modifier.width(12.dp))
        Column(Modifier.weight(1f)) {
            Text(title, color = MaterialTheme.colorScheme.onBackground, style = MaterialTheme.typography.labelLarge, maxLines = 1, overflow = TextOverflow.Ellipsis)
            Text(subtitle, color = FurumiTextMuted, style = MaterialTheme.typography.bodyMedium, maxLines = 1, overflow = TextOverflow.Ellipsis)
        }
    }
}

@Composable
internal fun ArtistRow(artist: ArtistCard, mediaImages: Map<String, Bitmap>, onMediaImageNeeded: (String?) -> Unit, onArtistClick: (ArtistCard) -> Unit) {
    // Radius 26 on the 52 dp artwork makes artists round, while playlists use 8 and keep
    // square-ish covers.
    MediaRow(
        artist.name, "${artist.releaseCount} releases · ${artist.trackCount} tracks", artist.id, artist.imageUrl,
        mediaImageFor(mediaImages, artist.imageUrl), 26, onMediaImageNeeded,
    ) { onArtistClick(artist) }
}

/** Artists with a first-load spinner, an error with Retry, and Load more while pages remain. */
@Composable
private fun ArtistList(
    artists: List<ArtistCard>, isLoading: Boolean, isLoadingMore: Boolean, hasMore: Boolean, error: String?,
    mediaImages: Map<String, Bitmap>, onRetry: () -> Unit, onLoadMore: () -> Unit,
    onMediaImageNeeded: (String?) -> Unit, onArtistClick: (ArtistCard) -> Unit,
) {
    // The error card and the list are checked separately, so an error can appear above artists
    // already loaded, for example after a failed page. The spinner shows only while nothing is
    // loaded yet, and the empty text only when there is no error.
    if (error != null) ErrorCard("Could not load artists", error, onRetry)
    if (isLoading && artists.isEmpty()) LoadingIndicator()
    else if (artists.isEmpty() && error == null) Text("No artists yet", color = FurumiTextMuted)
    Column(verticalArrangement = Arrangement.spacedBy(6.dp)) {
        // Rows are composed eagerly inside the scrolling parent, so every loaded artist is laid
        // out.
        artists.forEach { ArtistRow(it, mediaImages, onMediaImageNeeded, onArtistClick) }
    }
    // While a page loads, a spinner takes the button's place; the button also needs at least one
    // artist and another page.
    if (isLoadingMore) LoadingIndicator()
    else if (hasMore && artists.isNotEmpty()) PillAction("Load more", primary = false, Modifier.fillMaxWidth(), onLoadMore)
}

@Composable
fun GlobalContent(
    uiState: PlayerUiState,
    onProfileClick: () -> Unit,
    onRetry: () -> Unit,
    onLoadMore: () -> Unit,
    onMediaImageNeeded: (String?) -> Unit,
    onArtistClick: (ArtistCard) -> Unit,
) {
    // The whole tab scrolls as one column, header included.
    Column(Modifier.fillMaxSize().verticalScroll(rememberScrollState()).padding(20.dp), verticalArrangement = Arrangement.spacedBy(8.dp)) {
        TabHeader("Artists", onProfileClick)
        // The count appears only once a positive total is known.
        if (uiState.globalArtistsTotal > 0) Text("${uiState.globalArtistsTotal} artists", color = FurumiTextMuted)
        ArtistList(
            uiState.globalArtists, uiState.isGlobalArtistsLoading, uiState.isGlobalArtistsLoadingMore, uiState.globalArtistsHasMore,
            uiState.globalArtistsError, uiState.mediaImages, onRetry, onLoadMore, onMediaImageNeeded, onArtistClick,
        )
    }
}

@Composable
fun SearchContent(
    uiState: PlayerUiState,
    onProfileClick: () -> Unit,
    onQueryChange: (String) -> Unit,
    onRetry: () -> Unit,
    onArtistClick: (ArtistCard) -> Unit,
    onMediaImageNeeded: (String?) -> Unit,
    onTrackClick: (TrackCard) -> Unit,
    onToggleLike: (Long) -> Unit,
    onPlayNext: (TrackCard) -> Unit,
    onPlayLast: (TrackCard) -> Unit,
    onShare: (TrackCard) -> Unit,
    onAddToPlaylist: (TrackCard) -> Unit,
    onDownloadForOffline: (TrackCard) -> Unit,
) {
    val results = uiState.searchResults
    Column(Modifier.fillMaxWidth().padding(20.dp), verticalArrangement = Arrangement.spacedBy(8.dp)) {
        TabHeader("Search", onProfileClick)
        OutlinedTextField(
            uiState.searchQuery, onQueryChange, Modifier.fillMaxWidth(),
            placeholder = { Text("Artists or tracks") }, singleLine = true,
        )
        // Picks one status line: the error first, then a spinner only before any results exist,
        // then nothing-found when all three lists are empty.
        when {
            uiState.searchError != null -> ErrorCard("Search failed", uiState.searchError, onRetry)
            uiState.isSearchLoading && results == null -> LoadingIndicator()
            // No results and no error: the field is shown alone.
            results == null -> Unit
            results.artistMatches.isEmpty() && results.trackArtists.isEmpty() && results.tracks.isEmpty() ->
                Text("Nothing found", color = FurumiTextMuted)
        }
        // Ends the column's content early, since everything below reads results.
        if (results == null) return@Column
        // Direct matches come first, and distinctBy keeps the first of each id, so an artist in
        // both lists shows once. Matches [1, 2] and track artists [2, 3] give 1, 2, 3.
        val artists = (results.artistMatches + results.trackArtists).distinctBy { it.id }
        if (artists.isNotEmpty()) SectionTitle("Artists")
        artists.forEach { ArtistRow(it, uiState.mediaImages, onMediaImageNeeded, onArtistClick) }
        TrackSection(
            "Tracks", results.tracks, uiState, onMediaImageNeeded, onTrackClick, onToggleLike, onPlayNext, onPlayLast, onShare,
            onAddToPlaylist, onDownloadForOffline,
        )
    }
}

@Composable
fun LibraryContent(
    uiState: PlayerUiState,
    onProfileClick: () -> Unit,
    onLoad: () -> Unit,
    onReloadPlaylists: () -> Unit,
    onRetryArtists: () -> Unit,
    onLoadMoreArtists: () -> Unit,
    onCreatePlaylist: () -> Unit,
    onPlaylistPreviewNeeded: (PlaylistCard) -> Unit,
    onPlaylistClick: (PlaylistCard) -> Unit,
    onMediaImageNeeded: (String?) -> Unit,
    onArtistClick: (ArtistCard) -> Unit,
) {
    // Runs onLoad when the tab enters composition, so leaving and returning to the tab loads
    // again.
    LaunchedEffect(Unit) { onLoad() }
    Column(Modifier.fillMaxSize().verticalScroll(rememberScrollState()).padding(20.dp), verticalArrangement = Arrangement.spacedBy(8.dp)) {
        TabHeader("Library", onProfileClick)
        Row(Modifier.fillMaxWidth(), verticalAlignment = Alignment.CenterVertically) {
            Box(Modifier.weight(1f)) { SectionTitle("Playlists") }
            PillAction("New playlist", primary = false, onClick = onCreatePlaylist)
        }
        when {
            uiState.playlistsError != null -> ErrorCard("Could not load playlists", uiState.playlistsError, onReloadPlaylists)
            uiState.isPlaylistsLoading && uiState.playlists.isEmpty() -> LoadingIndicator()
            uiState.playlists.isEmpty() -> Text("No playlists yet", color = FurumiTextMuted)
        }
        uiState.playlists.forEach { playlist ->
            LaunchedEffect(playlist.id) { onPlaylistPreviewNeeded(playlist) }
            val coverUrl = uiState.playlistPreviewCoverUrls[playlist.id]?.firstOrNull()
            MediaRow(
                playlist.title, playlistMeta(playlist), playlist.id, coverUrl,
                mediaImageFor(uiState.mediaImages, coverUrl), 8, onMediaImageNeeded,
            ) { onPlaylistClick(playlist) }
        }
        Spacer(Modifier.height(8.dp))
        // The library's own artists reuse the same list behaviour as the global tab, with their
        // own loading, paging and retry.
        SectionTitle("My artists")
        ArtistList(
            uiState.libraryArtists, uiState.isLibraryArtistsLoading, uiState.isLibraryArtistsLoadingMore, uiState.libraryArtistsHasMore,
            uiState.libraryArtistsError, uiState.mediaImages, onRetryArtists, onLoadMoreArtists, onMediaImageNeeded, onArtistClick,
        )
    }
}

@Composable
fun NowPlayingBar(
    playback: AudioPlaybackState,
    coverBitmap: Bitmap?,
    isLiked: Boolean,
    onMediaImageNeeded: (String?) -> Unit,
    onOpen: () -> Unit,
    onPlayPause: () -> Unit,
    onPrevious: () -> Unit,
    onNext: () -> Unit,
    onToggleShuffle: () -> Unit,
    onCycleRepeat: () -> Unit,
    onToggleLike: () -> Unit,
) {
    // Nothing is drawn without a current track, for example for an empty queue whose index is -1.
    val track = playback.currentTrack ?: return
    LaunchedEffect(track.coverUrl) { onMediaImageNeeded(track.coverUrl) }
    // The ratio is clamped to 0..1, so 30000 of 200000 ms gives 0.15, and an unknown duration
    // shows 0.
    val progress = if (playback.durationMs > 0) (playback.positionMs.toFloat() / playback.durationMs).coerceIn(0f, 1f) else 0f
    Column(Modifier.fillMaxWidth().background(FurumiSurface)) {
        LinearProgressIndicator(progress = { progress }, Modifier.fillMaxWidth().height(2.dp), color = FurumiNeonPink, trackColor = FurumiLine)
        // Tapping the row opens the player; each glyph button handles its own tap, so it does not
        // open it.
        Row(Modifier.fillMaxWidth().clickable(onClick = onOpen).padding(horizontal = 12.dp, vertical = 8.dp), verticalAlignment = Alignment.CenterVertically) {
            MediaArtwork(track.title, track.id, coverBitmap, Modifier.size(44.dp), 6)
            Spacer(Modifier.width(10.dp))
            Column(Modifier.weight(1f)) {
                Text(track.title, color = MaterialTheme.colorScheme.onBackground, style = MaterialTheme.typography.labelLarge, maxLines = 1, overflow = TextOverflow.Ellipsis)
                Text(track.trackSubtitle(), color = FurumiTextMuted, style = MaterialTheme.typography.bodyMedium, maxLines = 1, overflow = TextOverflow.Ellipsis)
            }
            // The label switches with state, so the announced action matches what a tap does.
            GlyphButton(if (isLiked) "Unlike" else "Like", onToggleLike) { HeartGlyph(isLiked, Modifier.size(22.dp)) }
            GlyphButton("Shuffle", onToggleShuffle) { ShuffleGlyph(Modifier.size(20.dp), if (playback.shuffle) FurumiNeonPink else FurumiTextMuted) }
            GlyphButton("Previous", onPrevious) { PreviousGlyph(Modifier.size(20.dp), MaterialTheme.colorScheme.onBackground) }
            // isPlaying already includes buffering, so the button offers Pause during a stall.
            GlyphButton(if (playback.isPlaying) "Pause" else "Play", onPlayPause, Modifier.background(FurumiNeonPink, CircleShape)) { PlaybackGlyph(playback, 20, 18) }
            GlyphButton("Next", onNext) { NextGlyph(Modifier.size(20.dp), MaterialTheme.colorScheme.onBackground) }
            GlyphButton("Repeat", onCycleRepeat) {
                // Highlighted unless repeat is off, compared ignoring case.
                RepeatGlyph(Modifier.size(20.dp), if (playback.repeatMode.equals("off", true)) FurumiTextMuted else FurumiNeonPink, playback.repeatMode)
            }
        }
    }
}

@Composable
fun BottomPlayerNav(selectedTab: PlayerTab, onTabSelected: (PlayerTab) -> Unit) {
    Row(Modifier.fillMaxWidth().background(FurumiBlack).padding(vertical = 6.dp), horizontalArrangement = Arrangement.SpaceEvenly) {
        // The selected tab is coloured in both its glyph and its label.
        PlayerTab.entries.forEach { tab ->
            val color = if (tab == selectedTab) FurumiNeonPink else FurumiTextMuted
            Column(
                Modifier.clip(RoundedCornerShape(8.dp)).clickable { onTabSelected(tab) }.padding(horizontal = 16.dp, vertical = 4.dp),
                horizontalAlignment = Alignment.CenterHorizontally,
            ) {
                when (tab) {
                    PlayerTab.Global -> GlobalGlyph(Modifier.size(22.dp), color)
                    PlayerTab.Search -> SearchGlyph(Modifier.size(22.dp), color)
                    PlayerTab.Library -> LibraryGlyph(Modifier.size(22.dp), color)
                }
                Text(tab.name, color = color, style = MaterialTheme.typography.labelSmall)
            }
        }
    }
}

@Composable
fun OfflineStatusBadge(offlineState: OfflineState, modifier: Modifier = Modifier) {
    Surface(modifier, shape = CircleShape, color = FurumiHotOrange, contentColor = FurumiBlack) {
        // The wording comes only from the setting: offline mode when the user turned it on,
        // otherwise an unreachable server.
        Text(
            if (offlineState.settings.offlineModeEnabled) "Offline mode" else "Offline: server unreachable",
            Modifier.padding(horizontal = 12.dp, vertical = 4.dp),
            style = MaterialTheme.typography.labelSmall,
        )
    }
}
