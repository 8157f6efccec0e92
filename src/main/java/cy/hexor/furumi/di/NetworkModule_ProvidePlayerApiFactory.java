/*
 * Supplies the PlayerApi by taking an OkHttpClient and a Moshi instance from their providers and
 * passing them to NetworkModule.INSTANCE.providePlayerApi, in the same shape as the AuthApi
 * factory.
 */
package cy.hexor.furumi.di;

import com.squareup.moshi.Moshi;

import cy.hexor.furumi.data.remote.api.PlayerApi;

import dagger.internal.Factory;
import dagger.internal.Preconditions;
import dagger.internal.Provider;

import okhttp3.OkHttpClient;

public final class NetworkModule_ProvidePlayerApiFactory implements Factory<PlayerApi> {
  private final Provider<OkHttpClient> okHttpClientProvider;

  private final Provider<Moshi> moshiProvider;

  private NetworkModule_ProvidePlayerApiFactory(Provider<OkHttpClient> okHttpClientProvider,
      Provider<Moshi> moshiProvider) {
    this.okHttpClientProvider = okHttpClientProvider;
    this.moshiProvider = moshiProvider;
  }

  @Override
  public PlayerApi get() {
    // Nothing is cached here; each get() reads both providers and calls the module again.
    return providePlayerApi(okHttpClientProvider.get(), moshiProvider.get());
  }

  public static NetworkModule_ProvidePlayerApiFactory create(
      Provider<OkHttpClient> okHttpClientProvider, Provider<Moshi> moshiProvider) {
    return new NetworkModule_ProvidePlayerApiFactory(okHttpClientProvider, moshiProvider);
  }

  public static PlayerApi providePlayerApi(OkHttpClient okHttpClient, Moshi moshi) {
    // A null result from the module raises a NullPointerException here instead of reaching the
    // caller.
    return Preconditions.checkNotNullFromProvides(NetworkModule.INSTANCE.providePlayerApi(okHttpClient, moshi));
  }
}
