/*
 * Builds the singleton HTTP stack for the API calls. One OkHttp client runs each request through
 * AccessTokenInterceptor and passes responses that ask for credentials to AuthAuthenticator.
 * AuthApi and PlayerApi are Retrofit services over that same client and over the Moshi instance
 * from StorageModule.
 */
package cy.hexor.furumi.di

import com.squareup.moshi.Moshi
import cy.hexor.furumi.data.local.AuthSessionStorage
import cy.hexor.furumi.data.remote.AccessTokenInterceptor
import cy.hexor.furumi.data.remote.AppClientInfo
import cy.hexor.furumi.data.remote.AuthAuthenticator
import cy.hexor.furumi.data.remote.AuthEndpoints
import cy.hexor.furumi.data.remote.api.AuthApi
import cy.hexor.furumi.data.remote.api.PlayerApi
import dagger.Lazy
import dagger.Module
import dagger.Provides
import dagger.hilt.InstallIn
import dagger.hilt.components.SingletonComponent
import javax.inject.Singleton
import okhttp3.OkHttpClient
import retrofit2.Retrofit
import retrofit2.converter.moshi.MoshiConverterFactory

@Module
@InstallIn(SingletonComponent::class)
object NetworkModule {
    /** Every API call passes its full @Url, so Retrofit only needs a syntactically valid base. */
    private const val PLACEHOLDER_BASE_URL = "http://localhost/"

    @Provides
    @Singleton
    fun provideAccessTokenInterceptor(
        sessionStorage: AuthSessionStorage,
        authEndpoints: AuthEndpoints,
        appClientInfo: AppClientInfo,
    ): AccessTokenInterceptor = AccessTokenInterceptor(sessionStorage, authEndpoints, appClientInfo)

    /**
     * Lazy defers building AuthApi until the authenticator first uses it. That breaks a cycle:
     * AuthApi needs the client, the client needs the authenticator, and the authenticator needs
     * AuthApi.
     */
    @Provides
    @Singleton
    fun provideAuthAuthenticator(
        sessionStorage: AuthSessionStorage,
        authEndpoints: AuthEndpoints,
        authApiLazy: Lazy<AuthApi>,
    ): AuthAuthenticator = AuthAuthenticator(sessionStorage, authEndpoints, authApiLazy)

    /**
     * OkHttp runs the interceptor on every call, but it asks the authenticator only after a
     * response demands authentication, such as a 401.
     */
    @Provides
    @Singleton
    fun provideOkHttpClient(
        accessTokenInterceptor: AccessTokenInterceptor,
        authAuthenticator: AuthAuthenticator,
    ): OkHttpClient = OkHttpClient.Builder()
        .addInterceptor(accessTokenInterceptor)
        .authenticator(authAuthenticator)
        .build()

    @Provides
    @Singleton
    fun provideAuthApi(okHttpClient: OkHttpClient, moshi: Moshi): AuthApi =
        retrofit(okHttpClient, moshi).create(AuthApi::class.java)

    @Provides
    @Singleton
    fun providePlayerApi(okHttpClient: OkHttpClient, moshi: Moshi): PlayerApi =
        retrofit(okHttpClient, moshi).create(PlayerApi::class.java)

    /**
     * Each service gets its own Retrofit, yet both share the one client, and with it its
     * connection pool and its auth handling.
     */
    private fun retrofit(okHttpClient: OkHttpClient, moshi: Moshi): Retrofit = Retrofit.Builder()
        .baseUrl(PLACEHOLDER_BASE_URL)
        .client(okHttpClient)
        .addConverterFactory(MoshiConverterFactory.create(moshi))
        .build()
}
