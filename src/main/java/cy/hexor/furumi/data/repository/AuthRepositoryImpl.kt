/*
 * Implements password sign-in, single sign-on and sign-out against a user-chosen server, and keeps
 * the resulting session in AuthSessionStorage. Password login and the SSO code exchange both go
 * through signIn, which turns a LoginResponse into a stored AuthSession or a failed Result. Single
 * sign-on takes two steps that must run in order: createSsoAuthorizationUrl stores the pending
 * base URL, and completeSsoLogin reads it back when the callback arrives. Coroutine cancellation
 * is rethrown in the sign-in and logout paths instead of being wrapped in a Result.
 */
package cy.hexor.furumi.data.repository

import android.net.Uri
import android.os.Build
import cy.hexor.furumi.data.local.AuthSessionStorage
import cy.hexor.furumi.data.remote.AuthApiErrorParser
import cy.hexor.furumi.data.remote.AuthEndpoints
import cy.hexor.furumi.data.remote.api.AuthApi
import cy.hexor.furumi.data.remote.toServerBaseUrl
import cy.hexor.furumi.data.remote.model.LoginRequest
import cy.hexor.furumi.data.remote.model.LoginResponse
import cy.hexor.furumi.data.remote.model.LogoutRequest
import cy.hexor.furumi.data.remote.model.SsoExchangeRequest
import cy.hexor.furumi.data.remote.model.toDomain
import cy.hexor.furumi.domain.model.AuthException
import cy.hexor.furumi.domain.model.AuthSession
import cy.hexor.furumi.domain.model.ServerConfig
import cy.hexor.furumi.domain.repository.AuthRepository
import javax.inject.Inject
import javax.inject.Singleton
import kotlinx.coroutines.CancellationException
import okhttp3.HttpUrl.Companion.toHttpUrl
import retrofit2.Response

@Singleton
class AuthRepositoryImpl @Inject constructor(
    private val authApi: AuthApi,
    private val sessionStorage: AuthSessionStorage,
    private val authEndpoints: AuthEndpoints,
    private val errorParser: AuthApiErrorParser,
) : AuthRepository {
    /**
     * Read from storage on every access, so it reflects the latest save or clear.
     */
    override val currentSession: AuthSession?
        get() = sessionStorage.getSession()

    // clearSession keeps the base URL, so the login screen can offer it again after a sign-out.
    override val savedServerUrl: String?
        get() = sessionStorage.getBaseUrl()

    /**
     * The lambda returns the normalized base URL together with the response, so signIn stores the
     * same URL the request used.
     */
    override suspend fun login(config: ServerConfig, password: String): Result<AuthSession> = signIn {
        val baseUrl = config.serverUrl.toServerBaseUrl()
        baseUrl to authApi.login(authEndpoints.login(baseUrl), LoginRequest(config.username, password, deviceName))
    }

    /** Remembers the server until the callback arrives and returns the page to open in the browser. */
    override suspend fun createSsoAuthorizationUrl(serverUrl: String): Result<String> = try {
        val baseUrl = serverUrl.toServerBaseUrl()
        // The redirect is added as an encoded query parameter on the authorize endpoint.
        val authorizeUrl = authEndpoints.ssoAuthorize(baseUrl).toHttpUrl().newBuilder()
            .addQueryParameter("redirect_uri", SSO_REDIRECT_URI)
            .build()
            .toString()
        // Saved only after the URL has been built; a server URL that toHttpUrl cannot parse throws
        // first, and then nothing is stored.
        sessionStorage.savePendingSsoBaseUrl(baseUrl)
        Result.success(authorizeUrl)
    } catch (error: Exception) {
        Result.failure(error)
    }

    /** Exchanges the code of the callback (furumi://sso-callback?code=...) for a session. */
    override suspend fun completeSsoLogin(callbackUrl: String): Result<AuthSession> = signIn {
        // Without an earlier createSsoAuthorizationUrl there is no pending server, so a stray
        // callback fails here.
        val baseUrl = sessionStorage.getPendingSsoBaseUrl()
            ?: throw AuthException("No single sign-on is in progress")
        val code = Uri.parse(callbackUrl).getQueryParameter("code")?.takeIf { it.isNotBlank() }
            ?: throw AuthException("Single sign-on callback has no code")
        baseUrl to authApi.ssoExchange(authEndpoints.ssoExchange(baseUrl), SsoExchangeRequest(code, deviceName))
    }

    /** Revokes the refresh token, then clears the session in every case; the base URL stays. */
    override suspend fun logout(): Result<Unit> {
        val baseUrl = sessionStorage.getBaseUrl()
        val tokens = sessionStorage.getTokens()
        return try {
            // When either the URL or the tokens are missing, nothing is sent and the result is
            // still success.
            if (baseUrl != null && tokens != null) {
                val response = authApi.logout(
                    authEndpoints.logout(baseUrl),
                    tokens.authorizationHeader,
                    LogoutRequest(tokens.refreshToken),
                )
                // A reply that is not successful becomes a failure carrying the server's message,
                // but the session is still cleared.
                if (!response.isSuccessful) throw AuthException(errorParser.messageFrom(response))
            }
            Result.success(Unit)
        } catch (error: CancellationException) {
            // Rethrown so that cancellation propagates; the finally block still clears the
            // session.
            throw error
        } catch (error: Exception) {
            Result.failure(error)
        } finally {
            sessionStorage.clearSession()
        }
    }

    /**
     * On an unsuccessful response or an empty body, nothing is saved and the Result fails with
     * AuthException.
     */
    private suspend fun signIn(call: suspend () -> Pair<String, Response<LoginResponse>>): Result<AuthSession> = try {
        val (baseUrl, response) = call()
        if (!response.isSuccessful) throw AuthException(errorParser.messageFrom(response))
        val body = response.body() ?: throw AuthException("Login response is empty")
        val session = AuthSession(serverBaseUrl = baseUrl, user = body.user.toDomain(), tokens = body.tokens.toDomain())
        // Saved before returning, so currentSession already shows the new session when the caller
        // receives success.
        sessionStorage.saveSession(session)
        Result.success(session)
    } catch (error: CancellationException) {
        throw error
    } catch (error: Exception) {
        Result.failure(error)
    }

    /**
     * Falls back to "Android" when the device model is null or blank.
     */
    private val deviceName: String
        get() = Build.MODEL?.takeIf { it.isNotBlank() } ?: "Android"

    companion object {
        /** The manifest's deep link: scheme furumi, host sso-callback. */
        const val SSO_REDIRECT_URI = "furumi://sso-callback"
    }
}
