/*
 * Request body listing the track IDs to add to a playlist.
 */
package cy.hexor.furumi.data.remote.model

import com.squareup.moshi.Json

data class AddPlaylistTracksRequest(
    @Json(name = "track_ids") val trackIds: List<Long>,
)
