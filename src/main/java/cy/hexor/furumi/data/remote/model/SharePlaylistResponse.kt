/*
 * Response body with the link returned for a shared playlist.
 */
package cy.hexor.furumi.data.remote.model

import com.squareup.moshi.Json

data class SharePlaylistResponse(
    @Json(name = "url") val url: String,
)
