/*
 * Decodes the JSON key track_ids into a list of liked track ids.
 */
package cy.hexor.furumi.data.remote.model

import com.squareup.moshi.Json

data class LikedTrackIdsResponse(
    @Json(name = "track_ids")
    val trackIds: List<Long>,
)
