/*
 * Request body carrying the title for a new playlist.
 */
package cy.hexor.furumi.data.remote.model

import com.squareup.moshi.Json

data class CreatePlaylistRequest(
    @Json(name = "title") val title: String,
)
