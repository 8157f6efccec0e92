/*
 * Search results split into artists and tracks, each empty when its key is absent.
 */
package cy.hexor.furumi.data.remote.model

import com.squareup.moshi.Json

data class SearchResponse(
    @Json(name = "artists") val artists: List<ArtistCardResponse> = emptyList(),
    @Json(name = "tracks") val tracks: List<TrackItemResponse> = emptyList(),
)
