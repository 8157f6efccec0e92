/*
 * Supplies Moshi from StorageModule.INSTANCE with no inputs, so one factory object can serve every
 * caller.
 */
package cy.hexor.furumi.di;

import com.squareup.moshi.Moshi;

import dagger.internal.Factory;
import dagger.internal.Preconditions;

public final class StorageModule_ProvideMoshiFactory implements Factory<Moshi> {
  @Override
  public Moshi get() {
    return provideMoshi();
  }

  public static StorageModule_ProvideMoshiFactory create() {
    return InstanceHolder.INSTANCE;
  }

  public static Moshi provideMoshi() {
    return Preconditions.checkNotNullFromProvides(StorageModule.INSTANCE.provideMoshi());
  }

  /**
   * The holder class delays creating the shared factory until create() first touches it, and class
   * initialization makes that happen once.
   */
  private static final class InstanceHolder {
    static final StorageModule_ProvideMoshiFactory INSTANCE = new StorageModule_ProvideMoshiFactory();
  }
}
