/*
 * Wraps one page of play history items decoded by Moshi, with a total count and paging fields.
 */
package cy.hexor.furumi.data.remote.model

import com.squareup.moshi.Json

data class PlayHistoryPageResponse(
    @Json(name = "items") val items: List<PlayHistoryItemResponse>,
    @Json(name = "total") val total: Long,
    @Json(name = "page") val page: Int,
    @Json(name = "per_page") val perPage: Int,
)
