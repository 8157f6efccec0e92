/*
 * Supplies the AuthAuthenticator from session storage, the auth endpoints and an AuthApi that is
 * wrapped in a Lazy instead of being fetched at once. The AuthApi factory needs an OkHttpClient,
 * and the OkHttpClient factory needs this authenticator, so fetching AuthApi eagerly here would
 * loop back on itself; the Lazy lets the authenticator be built first and resolve the API only
 * when it first calls get() on it.
 */
package cy.hexor.furumi.di;

import cy.hexor.furumi.data.local.AuthSessionStorage;
import cy.hexor.furumi.data.remote.AuthAuthenticator;
import cy.hexor.furumi.data.remote.AuthEndpoints;
import cy.hexor.furumi.data.remote.api.AuthApi;

import dagger.Lazy;
import dagger.internal.DoubleCheck;
import dagger.internal.Factory;
import dagger.internal.Preconditions;
import dagger.internal.Provider;

public final class NetworkModule_ProvideAuthAuthenticatorFactory implements Factory<AuthAuthenticator> {
  private final Provider<AuthSessionStorage> sessionStorageProvider;

  private final Provider<AuthEndpoints> authEndpointsProvider;

  private final Provider<AuthApi> authApiLazyProvider;

  private NetworkModule_ProvideAuthAuthenticatorFactory(
      Provider<AuthSessionStorage> sessionStorageProvider,
      Provider<AuthEndpoints> authEndpointsProvider, Provider<AuthApi> authApiLazyProvider) {
    this.sessionStorageProvider = sessionStorageProvider;
    this.authEndpointsProvider = authEndpointsProvider;
    this.authApiLazyProvider = authApiLazyProvider;
  }

  @Override
  public AuthAuthenticator get() {
    // DoubleCheck.lazy calls authApiLazyProvider at most once per Lazy and caches that result, and
    // a new Lazy is made for every get().
    return provideAuthAuthenticator(sessionStorageProvider.get(), authEndpointsProvider.get(), DoubleCheck.lazy(authApiLazyProvider));
  }

  public static NetworkModule_ProvideAuthAuthenticatorFactory create(
      Provider<AuthSessionStorage> sessionStorageProvider,
      Provider<AuthEndpoints> authEndpointsProvider, Provider<AuthApi> authApiLazyProvider) {
    return new NetworkModule_ProvideAuthAuthenticatorFactory(sessionStorageProvider, authEndpointsProvider, authApiLazyProvider);
  }

  public static AuthAuthenticator provideAuthAuthenticator(AuthSessionStorage sessionStorage,
      AuthEndpoints authEndpoints, Lazy<AuthApi> authApiLazy) {
    return Preconditions.checkNotNullFromProvides(NetworkModule.INSTANCE.provideAuthAuthenticator(sessionStorage, authEndpoints, authApiLazy));
  }
}
