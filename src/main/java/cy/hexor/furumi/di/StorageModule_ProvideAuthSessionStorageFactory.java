/*
 * Supplies the AuthSessionStorage by passing an Android Context and a Moshi instance to
 * StorageModule.INSTANCE.provideAuthSessionStorage. Its result is the type that the access token
 * interceptor and authenticator factories take as their session storage argument.
 */
package cy.hexor.furumi.di;

import android.content.Context;

import com.squareup.moshi.Moshi;

import cy.hexor.furumi.data.local.AuthSessionStorage;

import dagger.internal.Factory;
import dagger.internal.Preconditions;
import dagger.internal.Provider;

public final class StorageModule_ProvideAuthSessionStorageFactory implements Factory<AuthSessionStorage> {
  private final Provider<Context> contextProvider;

  private final Provider<Moshi> moshiProvider;

  private StorageModule_ProvideAuthSessionStorageFactory(Provider<Context> contextProvider,
      Provider<Moshi> moshiProvider) {
    this.contextProvider = contextProvider;
    this.moshiProvider = moshiProvider;
  }

  @Override
  public AuthSessionStorage get() {
    // This factory keeps no instance; each call reads both providers and asks the module again.
    return provideAuthSessionStorage(contextProvider.get(), moshiProvider.get());
  }

  public static StorageModule_ProvideAuthSessionStorageFactory create(
      Provider<Context> contextProvider, Provider<Moshi> moshiProvider) {
    return new StorageModule_ProvideAuthSessionStorageFactory(contextProvider, moshiProvider);
  }

  public static AuthSessionStorage provideAuthSessionStorage(Context context, Moshi moshi) {
    // Rejects a null from the module with a NullPointerException.
    return Preconditions.checkNotNullFromProvides(StorageModule.INSTANCE.provideAuthSessionStorage(context, moshi));
  }
}
