/*
 * Fills the downloadQueueStore and offlineMediaStore fields of an OfflineDownloadJobService by
 * assigning them directly on an instance that already exists, rather than through a constructor.
 * injectMembers pulls a value from each provider and delegates to the two static setters, which
 * can also be called on their own with values already in hand.
 */
package cy.hexor.furumi.offline;

import cy.hexor.furumi.data.local.OfflineDownloadQueueStore;
import cy.hexor.furumi.data.local.OfflineMediaStore;

import dagger.MembersInjector;
import dagger.internal.Provider;

public final class OfflineDownloadJobService_MembersInjector implements MembersInjector<OfflineDownloadJobService> {
  private final Provider<OfflineDownloadQueueStore> downloadQueueStoreProvider;

  private final Provider<OfflineMediaStore> offlineMediaStoreProvider;

  private OfflineDownloadJobService_MembersInjector(
      Provider<OfflineDownloadQueueStore> downloadQueueStoreProvider,
      Provider<OfflineMediaStore> offlineMediaStoreProvider) {
    this.downloadQueueStoreProvider = downloadQueueStoreProvider;
    this.offlineMediaStoreProvider = offlineMediaStoreProvider;
  }

  public static MembersInjector<OfflineDownloadJobService> create(
      Provider<OfflineDownloadQueueStore> downloadQueueStoreProvider,
      Provider<OfflineMediaStore> offlineMediaStoreProvider) {
    return new OfflineDownloadJobService_MembersInjector(downloadQueueStoreProvider, offlineMediaStoreProvider);
  }

  @Override
  public void injectMembers(OfflineDownloadJobService instance) {
    // The queue store is set before the media store; the fields are only both filled once this
    // method returns.
    injectDownloadQueueStore(instance, downloadQueueStoreProvider.get());
    injectOfflineMediaStore(instance, offlineMediaStoreProvider.get());
  }

  public static void injectDownloadQueueStore(OfflineDownloadJobService instance,
      OfflineDownloadQueueStore downloadQueueStore) {
    // Direct assignment needs the field to be visible from this package, and it overwrites any
    // value already there.
    instance.downloadQueueStore = downloadQueueStore;
  }

  public static void injectOfflineMediaStore(OfflineDownloadJobService instance,
      OfflineMediaStore offlineMediaStore) {
    instance.offlineMediaStore = offlineMediaStore;
  }
}
