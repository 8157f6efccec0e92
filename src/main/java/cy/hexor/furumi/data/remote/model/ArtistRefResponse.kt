package cy.hexor.furumi.data.remote.model

import com.squareup.moshi.Json

/**
 * id may be missing for artists known only by name.
 */
data class ArtistRefResponse(
    @Json(name = "id") val id: Long? = null,
    @Json(name = "name") val name: String,
)
