/*
 * Adds the app User-Agent to every outgoing OkHttp request, then attaches the stored Authorization
 * header when one applies. A request keeps its own Authorization header and goes out unchanged.
 * Requests to login or refresh paths also go out unchanged.
 */
package cy.hexor.furumi.data.remote

import cy.hexor.furumi.data.local.AuthSessionStorage
import javax.inject.Inject
import okhttp3.Interceptor
import okhttp3.Response

class AccessTokenInterceptor @Inject constructor(
    private val sessionStorage: AuthSessionStorage,
    private val authEndpoints: AuthEndpoints,
    private val appClientInfo: AppClientInfo
) : Interceptor {
    override fun intercept(chain: Interceptor.Chain): Response {
        val baseRequest = chain.request().newBuilder()
            .header(HEADER_USER_AGENT, appClientInfo.userAgent)
            .build()

        // A header the caller already set always wins.
        if (baseRequest.header(HEADER_AUTHORIZATION) != null ||
            authEndpoints.isLoginOrRefreshPath(baseRequest.url.encodedPath)
        ) {
            return chain.proceed(baseRequest)
        }

        // With no stored tokens the request is still sent, without authorization.
        val tokens = sessionStorage.getTokens() ?: return chain.proceed(baseRequest)
        val authorizedRequest = baseRequest.newBuilder()
            .header(HEADER_AUTHORIZATION, tokens.authorizationHeader)
            .build()

        return chain.proceed(authorizedRequest)
    }

    companion object {
        const val HEADER_AUTHORIZATION = "Authorization"
        const val HEADER_USER_AGENT = "User-Agent"
    }
}
