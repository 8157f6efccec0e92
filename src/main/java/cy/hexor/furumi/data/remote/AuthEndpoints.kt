package cy.hexor.furumi.data.remote

import javax.inject.Inject
import javax.inject.Singleton

/** The server URL as sessions store it and API paths are appended to: trimmed, no trailing slash. */
fun String.toServerBaseUrl(): String = trim().trimEnd('/')

/** Full auth URLs for a server base URL; Retrofit receives them through @Url. */
@Singleton
class AuthEndpoints @Inject constructor() {
    fun login(baseUrl: String): String = url(baseUrl, LOGIN_PATH)

    fun ssoAuthorize(baseUrl: String): String = url(baseUrl, SSO_AUTHORIZE_PATH)

    fun ssoExchange(baseUrl: String): String = url(baseUrl, SSO_EXCHANGE_PATH)

    fun refresh(baseUrl: String): String = url(baseUrl, REFRESH_PATH)

    fun logout(baseUrl: String): String = url(baseUrl, LOGOUT_PATH)

    /** True for the login and refresh calls, which never carry or refresh a stored token. */
    fun isLoginOrRefreshPath(encodedPath: String): Boolean =
        encodedPath.endsWith(LOGIN_PATH) || encodedPath.endsWith(REFRESH_PATH)

    private fun url(baseUrl: String, path: String): String = baseUrl.toServerBaseUrl() + path

    companion object {
        const val LOGIN_PATH = "/api/auth/login"
        const val SSO_AUTHORIZE_PATH = "/api/auth/sso/authorize"
        const val SSO_EXCHANGE_PATH = "/api/auth/sso/exchange"
        const val REFRESH_PATH = "/api/auth/refresh"
        const val LOGOUT_PATH = "/api/auth/logout"
    }
}
