/*
 * Request body written as a JSON object holding the ids list.
 */
package cy.hexor.furumi.data.remote.model

import com.squareup.moshi.Json

data class TracksByIdsRequest(
    @Json(name = "ids") val ids: List<Long>,
)
