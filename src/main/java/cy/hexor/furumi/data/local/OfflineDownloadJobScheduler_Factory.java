/*
 * Builds OfflineDownloadJobScheduler objects for injection. create stores a Context provider, and
 * each get() resolves the Context and hands it to newInstance, which constructs a new scheduler on
 * every call with no caching.
 */
package cy.hexor.furumi.data.local;

import android.content.Context;

import dagger.internal.Factory;
import dagger.internal.Provider;

public final class OfflineDownloadJobScheduler_Factory implements Factory<OfflineDownloadJobScheduler> {
  private final Provider<Context> contextProvider;

  private OfflineDownloadJobScheduler_Factory(Provider<Context> contextProvider) {
    this.contextProvider = contextProvider;
  }

  @Override
  public OfflineDownloadJobScheduler get() {
    return newInstance(contextProvider.get());
  }

  public static OfflineDownloadJobScheduler_Factory create(Provider<Context> contextProvider) {
    return new OfflineDownloadJobScheduler_Factory(contextProvider);
  }

  /**
   * Can be called directly when a Context is already at hand, bypassing the provider.
   */
  public static OfflineDownloadJobScheduler newInstance(Context context) {
    return new OfflineDownloadJobScheduler(context);
  }
}
