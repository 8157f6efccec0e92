/*
 * Builds ConnectedDeviceStorage objects for injection. create wraps a Context provider, and each
 * get() pulls a Context and passes it to newInstance, which constructs a new
 * ConnectedDeviceStorage on every call with no caching.
 */
package cy.hexor.furumi.data.local;

import android.content.Context;

import dagger.internal.Factory;
import dagger.internal.Provider;

public final class ConnectedDeviceStorage_Factory implements Factory<ConnectedDeviceStorage> {
  private final Provider<Context> contextProvider;

  /**
   * The constructor is private, so instances come only from create.
   */
  private ConnectedDeviceStorage_Factory(Provider<Context> contextProvider) {
    this.contextProvider = contextProvider;
  }

  @Override
  public ConnectedDeviceStorage get() {
    return newInstance(contextProvider.get());
  }

  public static ConnectedDeviceStorage_Factory create(Provider<Context> contextProvider) {
    return new ConnectedDeviceStorage_Factory(contextProvider);
  }

  public static ConnectedDeviceStorage newInstance(Context context) {
    return new ConnectedDeviceStorage(context);
  }
}
