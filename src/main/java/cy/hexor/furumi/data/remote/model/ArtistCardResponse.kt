/*
 * Artist card keyed by snake_case JSON names, whose counts default to zero and image URL to null
 * when not supplied.
 */
package cy.hexor.furumi.data.remote.model

import com.squareup.moshi.Json

data class ArtistCardResponse(
    @Json(name = "id") val id: Long,
    @Json(name = "name") val name: String,
    @Json(name = "image_url") val imageUrl: String? = null,
    @Json(name = "release_count") val releaseCount: Int = 0,
    @Json(name = "track_count") val trackCount: Int = 0,
)
