/*
 * Holds one track's metadata, artist and release links, audio and cover URLs, hashes and local
 * cache state as an immutable value with data-class equality and copy().
 */
package cy.hexor.furumi.domain.model

/**
 * If omitted, remoteCoverUrl and remoteStreamUrl take the coverUrl and streamUrl passed in, so
 * each pair starts out equal.
 */
data class TrackCard(
    val id: Long,
    val title: String,
    val trackNumber: Int?,
    val discNumber: Int?,
    val durationSeconds: Int?,
    val artists: List<String>,
    val artistRefs: List<ArtistRef> = emptyList(),
    val featuredArtistRefs: List<ArtistRef> = emptyList(),
    val releaseId: Long? = null,
    val releaseYear: Int? = null,
    val releaseTitle: String?,
    val coverUrl: String?,
    val streamUrl: String,
    val remoteCoverUrl: String? = coverUrl,
    val remoteStreamUrl: String = streamUrl,
    val metadataUpdatedAt: String? = null,
    val audioHash: String? = null,
    val audioSizeBytes: Long? = null,
    val audioMimeType: String? = null,
    val audioUpdatedAt: String? = null,
    val coverHash: String? = null,
    val coverUpdatedAt: String? = null,
    val localAudioPath: String? = null,
    val localCoverPath: String? = null,
    val isAudioCached: Boolean = false,
)
