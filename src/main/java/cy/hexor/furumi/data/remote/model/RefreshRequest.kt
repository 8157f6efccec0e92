/*
 * Request body carrying the stored refresh token, sent to obtain new tokens.
 */
package cy.hexor.furumi.data.remote.model

import com.squareup.moshi.Json

data class RefreshRequest(
    @Json(name = "refresh_token") val refreshToken: String,
)
