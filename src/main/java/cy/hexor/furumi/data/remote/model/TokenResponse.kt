package cy.hexor.furumi.data.remote.model

import com.squareup.moshi.Json

/**
 * expires_in is a lifetime in seconds, not a point in time.
 */
data class TokenResponse(
    @Json(name = "access_token") val accessToken: String,
    @Json(name = "refresh_token") val refreshToken: String,
    @Json(name = "token_type") val tokenType: String = "Bearer",
    @Json(name = "expires_in") val expiresIn: Int = 0,
)
