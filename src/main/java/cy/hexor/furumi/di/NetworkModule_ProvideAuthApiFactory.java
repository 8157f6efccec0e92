/*
 * Supplies the AuthApi by fetching an OkHttpClient and a Moshi instance from their providers and
 * passing both to NetworkModule.INSTANCE.provideAuthApi.
 */
package cy.hexor.furumi.di;

import com.squareup.moshi.Moshi;

import cy.hexor.furumi.data.remote.api.AuthApi;

import dagger.internal.Factory;
import dagger.internal.Preconditions;
import dagger.internal.Provider;

import okhttp3.OkHttpClient;

public final class NetworkModule_ProvideAuthApiFactory implements Factory<AuthApi> {
  private final Provider<OkHttpClient> okHttpClientProvider;

  private final Provider<Moshi> moshiProvider;

  private NetworkModule_ProvideAuthApiFactory(Provider<OkHttpClient> okHttpClientProvider,
      Provider<Moshi> moshiProvider) {
    this.okHttpClientProvider = okHttpClientProvider;
    this.moshiProvider = moshiProvider;
  }

  @Override
  public AuthApi get() {
    // Both providers are read on every call, so each get() yields the result of a fresh module
    // call.
    return provideAuthApi(okHttpClientProvider.get(), moshiProvider.get());
  }

  public static NetworkModule_ProvideAuthApiFactory create(
      Provider<OkHttpClient> okHttpClientProvider, Provider<Moshi> moshiProvider) {
    return new NetworkModule_ProvideAuthApiFactory(okHttpClientProvider, moshiProvider);
  }

  public static AuthApi provideAuthApi(OkHttpClient okHttpClient, Moshi moshi) {
    // A null from the module method fails here with a NullPointerException rather than being
    // handed on.
    return Preconditions.checkNotNullFromProvides(NetworkModule.INSTANCE.provideAuthApi(okHttpClient, moshi));
  }
}
