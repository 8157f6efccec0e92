/*
 * Logout body sending the refresh token under the key refresh_token.
 */
package cy.hexor.furumi.data.remote.model

import com.squareup.moshi.Json

data class LogoutRequest(
    @Json(name = "refresh_token")
    val refreshToken: String,
)
