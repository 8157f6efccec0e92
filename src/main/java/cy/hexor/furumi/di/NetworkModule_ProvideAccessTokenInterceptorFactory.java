/*
 * Builds the AccessTokenInterceptor by pulling a session storage, the auth endpoints and the app
 * client info from their providers and handing all three to NetworkModule.INSTANCE. Both get() and
 * the static provideAccessTokenInterceptor reach the same module method, so code that already
 * holds the three values can call the static method and skip the providers.
 */
package cy.hexor.furumi.di;

import cy.hexor.furumi.data.local.AuthSessionStorage;
import cy.hexor.furumi.data.remote.AccessTokenInterceptor;
import cy.hexor.furumi.data.remote.AppClientInfo;
import cy.hexor.furumi.data.remote.AuthEndpoints;

import dagger.internal.Factory;
import dagger.internal.Preconditions;
import dagger.internal.Provider;

public final class NetworkModule_ProvideAccessTokenInterceptorFactory implements Factory<AccessTokenInterceptor> {
  private final Provider<AuthSessionStorage> sessionStorageProvider;

  private final Provider<AuthEndpoints> authEndpointsProvider;

  private final Provider<AppClientInfo> appClientInfoProvider;

  private NetworkModule_ProvideAccessTokenInterceptorFactory(
      Provider<AuthSessionStorage> sessionStorageProvider,
      Provider<AuthEndpoints> authEndpointsProvider, Provider<AppClientInfo> appClientInfoProvider) {
    this.sessionStorageProvider = sessionStorageProvider;
    this.authEndpointsProvider = authEndpointsProvider;
    this.appClientInfoProvider = appClientInfoProvider;
  }

  @Override
  public AccessTokenInterceptor get() {
    // Each call reads all three providers and asks the module again; this class keeps no instance
    // of its own, so any reuse of one interceptor depends on how the providers and the caller are
    // scoped.
    return provideAccessTokenInterceptor(sessionStorageProvider.get(), authEndpointsProvider.get(), appClientInfoProvider.get());
  }

  public static NetworkModule_ProvideAccessTokenInterceptorFactory create(
      Provider<AuthSessionStorage> sessionStorageProvider,
      Provider<AuthEndpoints> authEndpointsProvider,
      Provider<AppClientInfo> appClientInfoProvider) {
    return new NetworkModule_ProvideAccessTokenInterceptorFactory(sessionStorageProvider, authEndpointsProvider, appClientInfoProvider);
  }

  public static AccessTokenInterceptor provideAccessTokenInterceptor(AuthSessionStorage sessionStorage,
      AuthEndpoints authEndpoints, AppClientInfo appClientInfo) {
    // Throws a NullPointerException if the module method returns null, so callers never receive a
    // null interceptor.
    return Preconditions.checkNotNullFromProvides(NetworkModule.INSTANCE.provideAccessTokenInterceptor(sessionStorage, authEndpoints, appClientInfo));
  }
}
