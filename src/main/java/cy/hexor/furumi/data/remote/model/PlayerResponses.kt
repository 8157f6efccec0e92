/*
 * Converts network response models into domain models, and a track card back into a track
 * response, for listening history, artists, releases, search, tracks, offline manifests and
 * playlists. Nested items go through the private per-type mappers, and each media path passes
 * through toAbsoluteMediaUrl, so relative server paths are joined to the caller's baseUrl. Detail
 * responses can carry either a nested card or flat fields. When the nested card is null, a card is
 * built from the flat fields with placeholder defaults, and its counts fall back to the sizes of
 * the already mapped lists.
 */
package cy.hexor.furumi.data.remote.model

import cy.hexor.furumi.domain.model.ArtistCard
import cy.hexor.furumi.domain.model.ArtistDetail
import cy.hexor.furumi.domain.model.ArtistPage
import cy.hexor.furumi.domain.model.ArtistRef
import cy.hexor.furumi.domain.model.ListeningHistoryItem
import cy.hexor.furumi.domain.model.ListeningHistoryPage
import cy.hexor.furumi.domain.model.PlaylistCard
import cy.hexor.furumi.domain.model.PlaylistDetail
import cy.hexor.furumi.domain.model.ReleaseCard
import cy.hexor.furumi.domain.model.ReleaseDetail
import cy.hexor.furumi.domain.model.SearchResults
import cy.hexor.furumi.domain.model.TrackCard

/**
 * Each history item goes through the private item mapper, and the paging fields are copied
 * unchanged.
 */
fun PlayHistoryPageResponse.toDomain(): ListeningHistoryPage {
    return ListeningHistoryPage(
        items = items.map { item -> item.toDomain() },
        total = total,
        page = page,
        perPage = perPage
    )
}

private fun PlayHistoryItemResponse.toDomain(): ListeningHistoryItem {
    // Main artists win, and featured artists are used only when the main list is empty. If both
    // lists are empty, the item gets no artist names.
    val artistNames = track.artists.ifEmpty { track.featuredArtists }.map { artist -> artist.name }
    // The top-level title is used unless it is blank, and the release title unless it is null. In
    // either case the value falls back to the nested track. A missing durationListened stays null
    // rather than becoming zero.
    return ListeningHistoryItem(
        id = id,
        trackId = trackId,
        title = if (trackTitle.isBlank()) track.title else trackTitle,
        artists = artistNames,
        releaseTitle = releaseTitle ?: track.releaseTitle,
        playedAt = playedAt,
        durationListenedSeconds = durationListened?.toInt(),
        completed = completed
    )
}

/**
 * Each artist image is made absolute with the same baseUrl, and hasMore is passed through, not
 * derived from total.
 */
fun ArtistPageResponse.toDomain(baseUrl: String): ArtistPage {
    return ArtistPage(
        items = items.map { item -> item.toDomain(baseUrl) },
        total = total,
        page = page,
        perPage = perPage,
        hasMore = hasMore
    )
}

fun ArtistDetailResponse.toDomain(baseUrl: String): ArtistDetail {
    // Releases and tracks are mapped before the card because the fallback counts depend on their
    // sizes.
    val mappedReleases = releases.map { release -> release.toDomain(baseUrl) }
    val mappedTopTracks = topTracks.map { track -> track.toDomain(baseUrl) }
    val mappedFeaturedTracks = featuredTracks.map { track -> track.toDomain(baseUrl) }
    // Used only when no nested artist card was sent. For example, with a null trackCount, 5 top
    // tracks and 2 featured tracks, the count becomes 7. A null id becomes 0.
    val mappedArtist = artist?.toDomain(baseUrl) ?: ArtistCard(
        id = id ?: 0,
        name = name ?: "Unknown artist",
        imageUrl = imageUrl.toAbsoluteMediaUrl(baseUrl),
        releaseCount = releaseCount ?: mappedReleases.size,
        trackCount = trackCount ?: (mappedTopTracks.size + mappedFeaturedTracks.size)
    )

    return ArtistDetail(
        artist = mappedArtist,
        releases = mappedReleases,
        topTracks = mappedTopTracks,
        featuredTracks = mappedFeaturedTracks
    )
}

fun ReleaseDetailResponse.toDomain(baseUrl: String): ReleaseDetail {
    val mappedTracks = tracks.map { track -> track.toDomain(baseUrl) }
    // A fallback used only without a nested release. With a null trackCount and 12 mapped tracks,
    // trackCount becomes 12.
    val mappedRelease = release?.toDomain(baseUrl) ?: ReleaseCard(
        id = id ?: 0,
        title = title ?: "Unknown release",
        releaseType = releaseType,
        year = year,
        coverUrl = coverUrl.toAbsoluteMediaUrl(baseUrl),
        trackCount = trackCount ?: mappedTracks.size
    )

    return ReleaseDetail(
        release = mappedRelease,
        artists = artists.map { artist -> artist.toDomain(baseUrl) },
        tracks = mappedTracks
    )
}

fun SearchResponse.toDomain(baseUrl: String): SearchResults {
    // Artists without an id are deduplicated by the hash of their name
    val artistRefs = tracks.flatMap { track -> track.artists.ifEmpty { track.featuredArtists } }
        .distinctBy { artist -> artist.id ?: artist.name.hashCode().toLong() }
    // These cards have no image and zero counts. Each id uses the same fallback as the dedup key,
    // so every card keeps the key it was deduplicated under. distinctBy keeps the first occurrence
    // across tracks.
    val mappedArtistsFromTracks = artistRefs.map { artist ->
        ArtistCard(
            id = artist.id ?: artist.name.hashCode().toLong(),
            name = artist.name,
            imageUrl = null,
            releaseCount = 0,
            trackCount = 0
        )
    }

    return SearchResults(
        artistMatches = artists.map { artist -> artist.toDomain(baseUrl) },
        trackArtists = mappedArtistsFromTracks,
        tracks = tracks.map { track -> track.toDomain(baseUrl) }
    )
}

private fun ArtistCardResponse.toDomain(baseUrl: String): ArtistCard {
    return ArtistCard(
        id = id,
        name = name,
        imageUrl = imageUrl.toAbsoluteMediaUrl(baseUrl),
        releaseCount = releaseCount,
        trackCount = trackCount
    )
}

private fun ReleaseCardResponse.toDomain(baseUrl: String): ReleaseCard {
    return ReleaseCard(
        id = id,
        title = title,
        releaseType = releaseType,
        year = year,
        coverUrl = coverUrl.toAbsoluteMediaUrl(baseUrl),
        trackCount = trackCount
    )
}

fun TrackItemResponse.toDomain(baseUrl: String): TrackCard {
    val mappedArtists = artists.map { artist -> artist.toDomain() }
    val mappedFeaturedArtists = featuredArtists.map { artist -> artist.toDomain() }
    // Display names come from main artists, or from featured artists when there are no main ones.
    // The ref lists keep both groups separate.
    val mappedArtistNames = mappedArtists.ifEmpty { mappedFeaturedArtists }.map { artist -> artist.name }
    val cover = coverUrl.toAbsoluteMediaUrl(baseUrl)
    // A missing or blank stream path becomes an empty string, not null.
    val stream = streamUrl.toAbsoluteMediaUrl(baseUrl).orEmpty()

    // The remote URL fields start equal to the resolved URLs, so toTrackItemResponse can still
    // send server URLs after coverUrl or streamUrl are later replaced. A null id and a null
    // duration both become 0.
    return TrackCard(
        id = id ?: 0,
        title = title,
        trackNumber = trackNumber,
        discNumber = discNumber,
        durationSeconds = durationSeconds?.toInt() ?: 0,
        artists = mappedArtistNames,
        artistRefs = mappedArtists,
        featuredArtistRefs = mappedFeaturedArtists,
        releaseId = releaseId,
        releaseYear = releaseYear,
        releaseTitle = releaseTitle,
        coverUrl = cover,
        streamUrl = stream,
        remoteCoverUrl = cover,
        remoteStreamUrl = stream
    )
}

fun TrackCard.toTrackItemResponse(): TrackItemResponse {
    // Without artist refs, build placeholder refs with negative ids from the artist names, unless
    // those names came from the featured artists, which are sent as they are
    val resolvedArtists = if (featuredArtistRefs.isNotEmpty()) artistRefs else artistRefs.ifEmpty {
        // For example, with no refs and names A and B, this yields refs with ids -1 and -2 in name
        // order.
        artists.mapIndexed { index, name ->
            ArtistRef(
                id = -(index + 1).toLong(),
                name = name
            )
        }
    }
    // The remote cover wins unless it is null. The remote stream wins unless it is blank, in which
    // case the current streamUrl is sent.
    return TrackItemResponse(
        id = id,
        title = title,
        trackNumber = trackNumber,
        discNumber = discNumber,
        durationSeconds = durationSeconds?.toDouble() ?: 0.0,
        artists = resolvedArtists.map { artist -> artist.toResponse() },
        featuredArtists = featuredArtistRefs.map { artist -> artist.toResponse() },
        releaseId = releaseId,
        releaseTitle = releaseTitle,
        releaseYear = releaseYear,
        coverUrl = remoteCoverUrl ?: coverUrl,
        streamUrl = if (remoteStreamUrl.isBlank()) streamUrl else remoteStreamUrl
    )
}

/**
 * Stream and cover paths become absolute. A missing stream path becomes an empty string, which
 * withOfflineManifest treats as absent.
 */
fun OfflineManifestTrackResponse.withAbsoluteUrls(baseUrl: String): OfflineManifestTrackResponse {
    return copy(
        streamUrl = streamUrl.toAbsoluteMediaUrl(baseUrl).orEmpty(),
        coverUrl = coverUrl.toAbsoluteMediaUrl(baseUrl)
    )
}

/**
 * Each manifest value overrides the card only when present. A blank manifest stream keeps the
 * current local and remote streams. URLs are taken as they are, so a manifest not first passed
 * through withAbsoluteUrls brings its relative paths with it.
 */
fun TrackCard.withOfflineManifest(manifest: OfflineManifestTrackResponse): TrackCard {
    return copy(
        coverUrl = manifest.coverUrl ?: coverUrl,
        streamUrl = manifest.streamUrl.ifBlank { streamUrl },
        remoteCoverUrl = manifest.coverUrl ?: remoteCoverUrl,
        remoteStreamUrl = manifest.streamUrl.ifBlank { remoteStreamUrl },
        metadataUpdatedAt = manifest.updatedAt ?: metadataUpdatedAt,
        audioHash = manifest.audioHash ?: audioHash,
        audioSizeBytes = manifest.audioSizeBytes ?: audioSizeBytes,
        audioMimeType = manifest.audioMimeType ?: audioMimeType,
        audioUpdatedAt = manifest.audioUpdatedAt ?: audioUpdatedAt,
        coverHash = manifest.coverHash ?: coverHash,
        coverUpdatedAt = manifest.coverUpdatedAt ?: coverUpdatedAt
    )
}

/**
 * A null id becomes 0, so refs without ids can share that value.
 */
private fun ArtistRefResponse.toDomain(): ArtistRef {
    return ArtistRef(
        id = id ?: 0,
        name = name
    )
}

private fun ArtistRef.toResponse(): ArtistRefResponse {
    return ArtistRefResponse(
        id = id,
        name = name
    )
}

fun PlaylistListResponse.toDomain(): List<PlaylistCard> {
    return playlists.map { playlist ->
        PlaylistCard(
            id = playlist.id,
            title = playlist.title,
            trackCount = playlist.trackCount,
            isPublic = playlist.isPublic,
            isOwn = playlist.isOwn,
            ownerName = playlist.ownerName,
            isSaved = playlist.isSaved,
            kind = playlist.kind
        )
    }
}

fun List<PlaylistCardResponse>.toDomain(): List<PlaylistCard> = map { playlist -> playlist.toDomain() }

fun PlaylistDetailResponse.toDomain(baseUrl: String): PlaylistDetail {
    val mappedTracks = tracks.map { track -> track.toDomain(baseUrl) }
    // A fallback used only when no nested playlist is sent. Missing flags default to false, and a
    // null trackCount falls back to the number of mapped tracks.
    val mappedPlaylist = playlist?.toDomain() ?: PlaylistCard(
        id = id ?: 0,
        title = title ?: "Untitled playlist",
        trackCount = trackCount ?: mappedTracks.size,
        isPublic = isPublic ?: false,
        isOwn = isOwn ?: false,
        ownerName = ownerName,
        isSaved = isSaved ?: false,
        kind = kind
    )

    return PlaylistDetail(
        playlist = mappedPlaylist,
        description = description,
        tracks = mappedTracks
    )
}

fun PlaylistCardResponse.toDomain(): PlaylistCard {
    return PlaylistCard(
        id = id,
        title = title,
        trackCount = trackCount,
        isPublic = isPublic,
        isOwn = isOwn,
        ownerName = ownerName,
        isSaved = isSaved,
        kind = kind
    )
}

private fun String?.toAbsoluteMediaUrl(baseUrl: String): String? {
    val rawValue = this?.trim()?.takeIf(String::isNotBlank) ?: return null
    if (rawValue.startsWith("http://", ignoreCase = true) || rawValue.startsWith("https://", ignoreCase = true)) {
        return rawValue
    }

    // Trailing slashes are stripped from the base and exactly one slash is ensured before the
    // path. So a base ending in a slash, joined with covers/1.jpg, gives the base, then a single
    // slash, then covers/1.jpg.
    val normalizedBase = baseUrl.trimEnd('/')
    val normalizedPath = if (rawValue.startsWith('/')) rawValue else "/$rawValue"
    return "$normalizedBase$normalizedPath"
}
