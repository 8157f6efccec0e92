/*
 * Builds the OkHttpClient from the access token interceptor and the auth authenticator, handing
 * both to NetworkModule.INSTANCE.provideOkHttpClient. The AuthApi and PlayerApi factories each
 * take an OkHttpClient provider, and the authenticator reaches back to AuthApi only through a
 * Lazy, which is what lets this client be created without a dependency loop.
 */
package cy.hexor.furumi.di;

import cy.hexor.furumi.data.remote.AccessTokenInterceptor;
import cy.hexor.furumi.data.remote.AuthAuthenticator;

import dagger.internal.Factory;
import dagger.internal.Preconditions;
import dagger.internal.Provider;

import okhttp3.OkHttpClient;

public final class NetworkModule_ProvideOkHttpClientFactory implements Factory<OkHttpClient> {
  private final Provider<AccessTokenInterceptor> accessTokenInterceptorProvider;

  private final Provider<AuthAuthenticator> authAuthenticatorProvider;

  private NetworkModule_ProvideOkHttpClientFactory(
      Provider<AccessTokenInterceptor> accessTokenInterceptorProvider,
      Provider<AuthAuthenticator> authAuthenticatorProvider) {
    this.accessTokenInterceptorProvider = accessTokenInterceptorProvider;
    this.authAuthenticatorProvider = authAuthenticatorProvider;
  }

  @Override
  public OkHttpClient get() {
    // Both providers are read on each call, so every get() asks the module for a client again.
    return provideOkHttpClient(accessTokenInterceptorProvider.get(), authAuthenticatorProvider.get());
  }

  public static NetworkModule_ProvideOkHttpClientFactory create(
      Provider<AccessTokenInterceptor> accessTokenInterceptorProvider,
      Provider<AuthAuthenticator> authAuthenticatorProvider) {
    return new NetworkModule_ProvideOkHttpClientFactory(accessTokenInterceptorProvider, authAuthenticatorProvider);
  }

  public static OkHttpClient provideOkHttpClient(AccessTokenInterceptor accessTokenInterceptor,
      AuthAuthenticator authAuthenticator) {
    // Fails with a NullPointerException if the module returns no client.
    return Preconditions.checkNotNullFromProvides(NetworkModule.INSTANCE.provideOkHttpClient(accessTokenInterceptor, authAuthenticator));
  }
}
