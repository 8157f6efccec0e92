/*
 * Declares the Retrofit authentication calls. Each is a suspend POST to a caller-supplied URL, and
 * each returns a raw Response, so the caller reads HTTP failures from the status code instead of
 * catching them. Login and SSO exchange decode into the same LoginResponse, and refresh decodes
 * into TokenResponse.
 */
package cy.hexor.furumi.data.remote.api

import cy.hexor.furumi.data.remote.model.LoginRequest
import cy.hexor.furumi.data.remote.model.LoginResponse
import cy.hexor.furumi.data.remote.model.LogoutRequest
import cy.hexor.furumi.data.remote.model.LogoutResponse
import cy.hexor.furumi.data.remote.model.RefreshRequest
import cy.hexor.furumi.data.remote.model.SsoExchangeRequest
import cy.hexor.furumi.data.remote.model.TokenResponse
import retrofit2.Response
import retrofit2.http.Body
import retrofit2.http.Header
import retrofit2.http.Headers
import retrofit2.http.POST
import retrofit2.http.Url

/** Auth endpoints: login, SSO exchange, token refresh and logout. */
interface AuthApi {
    /**
     * A rejected login still returns normally, with isSuccessful false.
     */
    @POST
    @Headers("Accept: application/json")
    suspend fun login(
        @Url url: String,
        @Body request: LoginRequest,
    ): Response<LoginResponse>

    /**
     * It returns the same LoginResponse as login, so callers can handle both results the same way.
     */
    @POST
    @Headers("Accept: application/json")
    suspend fun ssoExchange(
        @Url url: String,
        @Body request: SsoExchangeRequest,
    ): Response<LoginResponse>

    /**
     * Unlike logout, refresh sends no Authorization header.
     */
    @POST
    @Headers("Accept: application/json")
    suspend fun refresh(
        @Url url: String,
        @Body request: RefreshRequest,
    ): Response<TokenResponse>

    /**
     * Retrofit sends authorizationHeader verbatim as the Authorization header, so any scheme
     * prefix must already be in it.
     */
    @POST
    @Headers("Accept: application/json")
    suspend fun logout(
        @Url url: String,
        @Header("Authorization") authorizationHeader: String,
        @Body request: LogoutRequest,
    ): Response<LogoutResponse>
}
