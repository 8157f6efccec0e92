/*
 * Builds OfflineSettingsStorage objects for injection. create wraps a Context provider, and each
 * get() pulls a Context and passes it to newInstance, which constructs a new storage object on
 * every call.
 */
package cy.hexor.furumi.data.local;

import android.content.Context;

import dagger.internal.Factory;
import dagger.internal.Provider;

public final class OfflineSettingsStorage_Factory implements Factory<OfflineSettingsStorage> {
  private final Provider<Context> contextProvider;

  /**
   * The constructor is private, so instances come only from create.
   */
  private OfflineSettingsStorage_Factory(Provider<Context> contextProvider) {
    this.contextProvider = contextProvider;
  }

  @Override
  public OfflineSettingsStorage get() {
    return newInstance(contextProvider.get());
  }

  public static OfflineSettingsStorage_Factory create(Provider<Context> contextProvider) {
    return new OfflineSettingsStorage_Factory(contextProvider);
  }

  public static OfflineSettingsStorage newInstance(Context context) {
    return new OfflineSettingsStorage(context);
  }
}
