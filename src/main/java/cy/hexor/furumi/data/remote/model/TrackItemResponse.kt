/*
 * Moshi model for one track in a JSON response, mapping the snake_case JSON keys onto camelCase
 * Kotlin properties.
 */
package cy.hexor.furumi.data.remote.model

import com.squareup.moshi.Json

/**
 * Only title has no default; every other property defaults to null, or to an empty list for the
 * two artist lists.
 */
data class TrackItemResponse(
    @Json(name = "id") val id: Long? = null,
    @Json(name = "title") val title: String,
    @Json(name = "track_number") val trackNumber: Int? = null,
    @Json(name = "disc_number") val discNumber: Int? = null,
    @Json(name = "duration_seconds") val durationSeconds: Double? = null,
    @Json(name = "artists") val artists: List<ArtistRefResponse> = emptyList(),
    @Json(name = "featured_artists") val featuredArtists: List<ArtistRefResponse> = emptyList(),
    @Json(name = "release_id") val releaseId: Long? = null,
    @Json(name = "release_title") val releaseTitle: String? = null,
    @Json(name = "release_year") val releaseYear: Int? = null,
    @Json(name = "cover_url") val coverUrl: String? = null,
    @Json(name = "stream_url") val streamUrl: String? = null,
)
