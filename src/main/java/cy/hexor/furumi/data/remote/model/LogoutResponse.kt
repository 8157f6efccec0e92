/*
 * Decoded logout reply; revoked holds the boolean from the revoked key.
 */
package cy.hexor.furumi.data.remote.model

import com.squareup.moshi.Json

data class LogoutResponse(
    @Json(name = "revoked")
    val revoked: Boolean,
)
