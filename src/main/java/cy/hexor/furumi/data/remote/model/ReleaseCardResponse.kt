/*
 * Summary card of a release. Type, year and cover URL may be missing, and track_count defaults to
 * zero.
 */
package cy.hexor.furumi.data.remote.model

import com.squareup.moshi.Json

data class ReleaseCardResponse(
    @Json(name = "id") val id: Long,
    @Json(name = "title") val title: String,
    @Json(name = "release_type") val releaseType: String? = null,
    @Json(name = "year") val year: Int? = null,
    @Json(name = "cover_url") val coverUrl: String? = null,
    @Json(name = "track_count") val trackCount: Int = 0,
)
