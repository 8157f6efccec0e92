/*
 * Decoded login reply pairing a UserResponse under user with a TokenResponse under tokens.
 */
package cy.hexor.furumi.data.remote.model

import com.squareup.moshi.Json

data class LoginResponse(
    @Json(name = "user")
    val user: UserResponse,
    @Json(name = "tokens")
    val tokens: TokenResponse,
)
