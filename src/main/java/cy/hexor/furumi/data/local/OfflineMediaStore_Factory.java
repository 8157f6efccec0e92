/*
 * Builds OfflineMediaStore objects from four providers: a Context, an OkHttpClient, an
 * OfflineLibraryStore and an OfflineSettingsStorage. create stores all four. Each get() resolves
 * them and passes them by position to newInstance, which constructs a new OfflineMediaStore on
 * every call. Nothing is cached here, so the client or stores are shared only if their providers
 * are scoped that way.
 */
package cy.hexor.furumi.data.local;

import android.content.Context;

import dagger.internal.Factory;
import dagger.internal.Provider;

import okhttp3.OkHttpClient;

public final class OfflineMediaStore_Factory implements Factory<OfflineMediaStore> {
  private final Provider<Context> contextProvider;

  private final Provider<OkHttpClient> okHttpClientProvider;

  private final Provider<OfflineLibraryStore> libraryStoreProvider;

  private final Provider<OfflineSettingsStorage> settingsStorageProvider;

  private OfflineMediaStore_Factory(Provider<Context> contextProvider,
      Provider<OkHttpClient> okHttpClientProvider, Provider<OfflineLibraryStore> libraryStoreProvider,
      Provider<OfflineSettingsStorage> settingsStorageProvider) {
    this.contextProvider = contextProvider;
    this.okHttpClientProvider = okHttpClientProvider;
    this.libraryStoreProvider = libraryStoreProvider;
    this.settingsStorageProvider = settingsStorageProvider;
  }

  @Override
  public OfflineMediaStore get() {
    // All four values are resolved on every call, left to right, in the constructor's parameter
    // order.
    return newInstance(contextProvider.get(), okHttpClientProvider.get(), libraryStoreProvider.get(), settingsStorageProvider.get());
  }

  public static OfflineMediaStore_Factory create(Provider<Context> contextProvider,
      Provider<OkHttpClient> okHttpClientProvider, Provider<OfflineLibraryStore> libraryStoreProvider,
      Provider<OfflineSettingsStorage> settingsStorageProvider) {
    return new OfflineMediaStore_Factory(contextProvider, okHttpClientProvider, libraryStoreProvider, settingsStorageProvider);
  }

  /**
   * Can be called directly with ready instances, skipping the providers entirely.
   */
  public static OfflineMediaStore newInstance(Context context, OkHttpClient okHttpClient,
      OfflineLibraryStore libraryStore, OfflineSettingsStorage settingsStorage) {
    return new OfflineMediaStore(context, okHttpClient, libraryStore, settingsStorage);
  }
}
