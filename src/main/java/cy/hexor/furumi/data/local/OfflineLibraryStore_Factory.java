/*
 * Builds OfflineLibraryStore objects from two providers, one for a Context and one for a Moshi
 * instance. create stores both, and each get() resolves them and passes them to newInstance, which
 * constructs a new store on every call.
 */
package cy.hexor.furumi.data.local;

import android.content.Context;

import com.squareup.moshi.Moshi;

import dagger.internal.Factory;
import dagger.internal.Provider;

public final class OfflineLibraryStore_Factory implements Factory<OfflineLibraryStore> {
  private final Provider<Context> contextProvider;

  private final Provider<Moshi> moshiProvider;

  private OfflineLibraryStore_Factory(Provider<Context> contextProvider,
      Provider<Moshi> moshiProvider) {
    this.contextProvider = contextProvider;
    this.moshiProvider = moshiProvider;
  }

  @Override
  public OfflineLibraryStore get() {
    // Both values are resolved on every call, not once at creation, and are passed in the
    // constructor's order: Context, then Moshi.
    return newInstance(contextProvider.get(), moshiProvider.get());
  }

  public static OfflineLibraryStore_Factory create(Provider<Context> contextProvider,
      Provider<Moshi> moshiProvider) {
    return new OfflineLibraryStore_Factory(contextProvider, moshiProvider);
  }

  public static OfflineLibraryStore newInstance(Context context, Moshi moshi) {
    return new OfflineLibraryStore(context, moshi);
  }
}
