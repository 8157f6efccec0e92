/*
 * List of playlist cards; a missing playlists key parses as an empty list.
 */
package cy.hexor.furumi.data.remote.model

import com.squareup.moshi.Json

data class PlaylistListResponse(
    @Json(name = "playlists") val playlists: List<PlaylistCardResponse> = emptyList(),
)
