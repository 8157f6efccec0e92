/*
 * Moshi user model; id, name and role have no defaults.
 */
package cy.hexor.furumi.data.remote.model

import com.squareup.moshi.Json

data class UserResponse(
    @Json(name = "id") val id: Int,
    @Json(name = "name") val name: String,
    @Json(name = "role") val role: String,
)
