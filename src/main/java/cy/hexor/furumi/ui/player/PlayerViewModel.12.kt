package cy.hexor.furumi.ui.player

import android.graphics.Bitmap

import cy.hexor.furumi.domain.model.ArtistCard
import cy.hexor.furumi.domain.model.ConnectedDevicesState
import cy.hexor.furumi.domain.model.ConnectedPlaybackState
import cy.hexor.furumi.domain.model.PlaylistCard
import cy.hexor.furumi.domain.model.PlaylistDetail
import cy.hexor.furumi.domain.model.ReleaseCard
import cy.hexor.furumi.domain.model.ReleaseDetail
import cy.hexor.furumi.domain.model.SearchResults
import cy.hexor.furumi.playback.AudioPlaybackState

/**
 * Returns null without a current track or with an empty queue. Milliseconds become seconds, e.g.
 * 1500 gives 1.5; a negative index becomes 0.
 */
internal fun AudioPlaybackState.toConnectedPlaybackState(): ConnectedPlaybackState? {
    if (currentTrack == null || queue.isEmpty()) return null
    return ConnectedPlaybackState(
        track = currentTrack,
        tracks = queue,
        index = currentIndex.coerceAtLeast(0),
        position = positionMs / 1_000.0,
        duration = durationMs / 1_000.0,
        paused = !isPlaying,
        shuffle = shuffle,
        repeatMode = repeatMode,
        volume = ANDROID_CONNECTED_VOLUME
    )
}

internal fun ConnectedDevicesState.isControllingRemoteJam(): Boolean {
    // Falls back to the first active jam when no jam matches currentJamId.
    val jam = jams.find { it.id == currentJamId } ?: jams.find { it.isActive }
    return jam?.isMember == true && !jam.isOwner
}

/**
 * A null remote playback state counts as not playing.
 */
internal fun ConnectedDevicesState.shouldCurrentDeviceBecomeActiveOnStartup(): Boolean {
    if (isCurrentDeviceActive || isControllingRemoteJam()) return false
    return remotePlaybackState?.isActivelyPlaying() != true
}

private fun ConnectedPlaybackState.isActivelyPlaying(): Boolean {
    return !paused && (track != null || tracks.isNotEmpty())
}

internal fun PlaylistCard.isLikesPlaylistPreview(): Boolean {
    return id == -1L || kind.equals("likes", ignoreCase = true)
}

internal fun PlaylistCard.canDeleteUserPlaylist(): Boolean {
    return isOwn && !isLikesPlaylistPreview()
}

internal fun PlaylistDetail.previewCoverUrls(): List<String> {
    return tracks.mapNotNull { track -> track.coverUrl?.takeIf { it.isNotBlank() } }
        .take(PLAYLIST_PREVIEW_IMAGE_LIMIT)
}

private const val PLAYLIST_PREVIEW_IMAGE_LIMIT = 4

/** Volume reported for this device in the connected playback state. */
private const val ANDROID_CONNECTED_VOLUME = 1.0

internal fun SearchResults.withArtistCards(artistCards: Map<Long, ArtistCard>): SearchResults {
    if (artistCards.isEmpty()) return this
    return copy(
        artistMatches = artistMatches.map { artistCards[it.id] ?: it },
        trackArtists = trackArtists.map { artistCards[it.id] ?: it }
    )
}

/**
 * Case-insensitive cycle off, all, one; unknown values restart at off.
 */
internal fun String.nextPlaybackRepeatMode(): String {
    return when (lowercase()) {
        "off" -> "all"
        "all" -> "one"
        else -> "off"
    }
}

internal fun String.withoutLineBreaks(): String = replace("\r", "").replace("\n", "")

/**
 * Only a nonblank preferred cover for the same release id is applied. Tracks with no cover, or one
 * naming the same image as the old release cover, get the new artwork; tracks with their own
 * distinct art keep it.
 */
internal fun ReleaseDetail.withPreferredReleaseArtwork(preferred: ReleaseCard): ReleaseDetail {
    val preferredArtwork = preferred.coverUrl?.takeIf { it.isNotBlank() } ?: return this
    if (release.id != preferred.id) return this

    val previousReleaseArtwork = release.coverUrl
    val headerRelease = release.copy(coverUrl = preferredArtwork)
    val mediaTracks = tracks.map { track ->
        if (track.coverUrl.isNullOrBlank() || track.coverUrl.sameMediaImageResource(previousReleaseArtwork)) {
            track.copy(coverUrl = preferredArtwork)
        } else {
            track
        }
    }
    return copy(release = headerRelease, tracks = mediaTracks)
}

/**
 * Matches by canonical form, so differing URLs for one image hit; the first match wins.
 */
internal fun Map<String, Bitmap>.findEquivalentMediaImage(url: String): Bitmap? {
    val requestedResource = url.canonicalMediaImageResource()
    return entries.firstOrNull { (candidateUrl, _) ->
        candidateUrl.canonicalMediaImageResource() == requestedResource
    }?.value
}

/**
 * Blank values never match, even each other.
 */
private fun String?.sameMediaImageResource(other: String?): Boolean {
    if (isNullOrBlank() || other.isNullOrBlank()) return false
    return canonicalMediaImageResource() == other.canonicalMediaImageResource()
}
