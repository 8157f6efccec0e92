/*
 * Contract for sign-in, either by password or by an SSO flow split into building an authorization
 * URL and completing from a callback URL; each success yields an AuthSession.
 */
package cy.hexor.furumi.domain.repository

import cy.hexor.furumi.domain.model.AuthSession
import cy.hexor.furumi.domain.model.ServerConfig
import cy.hexor.furumi.domain.model.User

interface AuthRepository {
    /**
     * currentUser reads its user, so it is null whenever this is null.
     */
    val currentSession: AuthSession?
    val currentUser: User?
        get() = currentSession?.user

    val savedServerUrl: String?

    suspend fun login(config: ServerConfig, password: String): Result<AuthSession>

    suspend fun createSsoAuthorizationUrl(serverUrl: String): Result<String>

    suspend fun completeSsoLogin(callbackUrl: String): Result<AuthSession>

    suspend fun logout(): Result<Unit>
}
