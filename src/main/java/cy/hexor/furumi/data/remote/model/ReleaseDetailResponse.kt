package cy.hexor.furumi.data.remote.model

import com.squareup.moshi.Json

/** Release page: the release card (nested or top-level), its artists and tracks. */
data class ReleaseDetailResponse(
    @Json(name = "release") val release: ReleaseCardResponse? = null,
    @Json(name = "id") val id: Long? = null,
    @Json(name = "title") val title: String? = null,
    @Json(name = "release_type") val releaseType: String? = null,
    @Json(name = "year") val year: Int? = null,
    @Json(name = "cover_url") val coverUrl: String? = null,
    @Json(name = "track_count") val trackCount: Int? = null,
    @Json(name = "artists") val artists: List<ArtistCardResponse> = emptyList(),
    @Json(name = "tracks") val tracks: List<TrackItemResponse> = emptyList(),
)
