package cy.hexor.furumi.data.remote

import cy.hexor.furumi.data.local.AuthSessionStorage
import cy.hexor.furumi.data.remote.api.AuthApi
import cy.hexor.furumi.data.remote.model.RefreshRequest
import cy.hexor.furumi.data.remote.model.toDomain
import dagger.Lazy
import kotlinx.coroutines.runBlocking
import okhttp3.Authenticator
import okhttp3.Request
import okhttp3.Response
import okhttp3.Route

/**
 * Answers a 401 by refreshing the stored tokens once and retrying with the new Authorization
 * header. AuthApi is lazy because it is built on the client this authenticator belongs to.
 */
class AuthAuthenticator(
    private val sessionStorage: AuthSessionStorage,
    private val authEndpoints: AuthEndpoints,
    private val authApiLazy: Lazy<AuthApi>,
) : Authenticator {
    override fun authenticate(route: Route?, response: Response): Request? {
        val request = response.request
        // Login and refresh failures are final, and a request already retried is not retried again.
        if (authEndpoints.isLoginOrRefreshPath(request.url.encodedPath) || response.priorResponse != null) {
            return null
        }
        synchronized(this) {
            val baseUrl = sessionStorage.getBaseUrl() ?: return null
            val tokens = sessionStorage.getTokens() ?: return null
            val sentAuthorization = request.header(AccessTokenInterceptor.HEADER_AUTHORIZATION)
            // Another call refreshed the tokens while this one was in flight: retry with them.
            if (sentAuthorization != null && sentAuthorization != tokens.authorizationHeader) {
                return request.withAuthorization(tokens.authorizationHeader)
            }
            val refreshed = runCatching {
                runBlocking {
                    authApiLazy.get().refresh(authEndpoints.refresh(baseUrl), RefreshRequest(tokens.refreshToken))
                }
            }.getOrNull()?.takeIf { it.isSuccessful }?.body() ?: return null
            val newTokens = refreshed.toDomain()
            sessionStorage.saveTokens(newTokens)
            return request.withAuthorization(newTokens.authorizationHeader)
        }
    }

    private fun Request.withAuthorization(value: String): Request =
        newBuilder().header(AccessTokenInterceptor.HEADER_AUTHORIZATION, value).build()
}
