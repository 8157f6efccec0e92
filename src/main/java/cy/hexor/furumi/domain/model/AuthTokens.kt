package cy.hexor.furumi.domain.model

data class AuthTokens(
    val accessToken: String,
    val refreshToken: String,
    val tokenType: String,
    val expiresInSeconds: Int,
    val expiresAtEpochSeconds: Long,
) {
    /**
     * The full Authorization header value, scheme included, e.g. "Bearer abc".
     */
    val authorizationHeader: String
        get() = "$tokenType $accessToken"
}
