/*
 * Signed-in state: the server's base URL, its user and current tokens.
 */
package cy.hexor.furumi.domain.model

data class AuthSession(
    val serverBaseUrl: String,
    val user: User,
    val tokens: AuthTokens,
)
