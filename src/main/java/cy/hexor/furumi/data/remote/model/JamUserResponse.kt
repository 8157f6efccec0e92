/*
 * A user who can be invited to a jam; the display name and email may be absent.
 */
package cy.hexor.furumi.data.remote.model

import com.squareup.moshi.Json

data class JamUserResponse(
    @Json(name = "id") val id: Long,
    @Json(name = "username") val username: String,
    @Json(name = "display_name") val displayName: String? = null,
    @Json(name = "email") val email: String? = null,
)
