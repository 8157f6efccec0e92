/*
 * Builds OfflineDownloadQueueStore objects from an OfflineLibraryStore provider. create stores the
 * provider, and each get() resolves the library store at that moment and passes it to newInstance,
 * which constructs a new queue store.
 */
package cy.hexor.furumi.data.local;

import dagger.internal.Factory;
import dagger.internal.Provider;

public final class OfflineDownloadQueueStore_Factory implements Factory<OfflineDownloadQueueStore> {
  private final Provider<OfflineLibraryStore> libraryStoreProvider;

  private OfflineDownloadQueueStore_Factory(Provider<OfflineLibraryStore> libraryStoreProvider) {
    this.libraryStoreProvider = libraryStoreProvider;
  }

  @Override
  public OfflineDownloadQueueStore get() {
    // This factory does not cache the library store, so whether queue stores share one depends
    // only on how that provider is scoped.
    return newInstance(libraryStoreProvider.get());
  }

  public static OfflineDownloadQueueStore_Factory create(
      Provider<OfflineLibraryStore> libraryStoreProvider) {
    return new OfflineDownloadQueueStore_Factory(libraryStoreProvider);
  }

  public static OfflineDownloadQueueStore newInstance(OfflineLibraryStore libraryStore) {
    return new OfflineDownloadQueueStore(libraryStore);
  }
}
