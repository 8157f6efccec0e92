/*
 * Top-level offline manifest: a generated_at string plus tracks, playlists, liked track ids and
 * followed artist ids.
 */
package cy.hexor.furumi.data.remote.model

import com.squareup.moshi.Json

/**
 * generatedAt is the only field without a default; each list defaults to empty.
 */
data class OfflineManifestResponse(
    @Json(name = "generated_at")
    val generatedAt: String,
    @Json(name = "tracks")
    val tracks: List<OfflineManifestTrackResponse> = emptyList(),
    @Json(name = "playlists")
    val playlists: List<OfflineManifestPlaylistResponse> = emptyList(),
    @Json(name = "liked_track_ids")
    val likedTrackIds: List<Long> = emptyList(),
    @Json(name = "followed_artist_ids")
    val followedArtistIds: List<Long> = emptyList(),
)
