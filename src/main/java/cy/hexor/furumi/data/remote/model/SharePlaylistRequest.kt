/*
 * Request body setting whether a playlist is public.
 */
package cy.hexor.furumi.data.remote.model

import com.squareup.moshi.Json

data class SharePlaylistRequest(
    @Json(name = "is_public") val isPublic: Boolean,
)
