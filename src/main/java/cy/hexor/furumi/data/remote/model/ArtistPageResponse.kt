/*
 * One page of artist cards as Moshi parses it; has_more is false when the server omits it.
 */
package cy.hexor.furumi.data.remote.model

import com.squareup.moshi.Json

data class ArtistPageResponse(
    @Json(name = "items") val items: List<ArtistCardResponse>,
    @Json(name = "total") val total: Long,
    @Json(name = "page") val page: Int,
    @Json(name = "per_page") val perPage: Int,
    @Json(name = "has_more") val hasMore: Boolean = false,
)
