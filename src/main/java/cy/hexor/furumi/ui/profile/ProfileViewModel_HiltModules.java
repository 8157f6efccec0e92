/*
 * Registers ProfileViewModel with Hilt's ViewModel maps using two Dagger modules keyed by the
 * ProfileViewModel class. BindsModule maps that key to ProfileViewModel as a ViewModel. KeyModule
 * puts the same key into the key set.
 */
package cy.hexor.furumi.ui.profile;

import androidx.lifecycle.ViewModel;

import dagger.Binds;
import dagger.Provides;
import dagger.hilt.android.internal.lifecycle.HiltViewModelMap;
import dagger.multibindings.IntoMap;
import dagger.multibindings.LazyClassKey;

public final class ProfileViewModel_HiltModules {
  private ProfileViewModel_HiltModules() {
  }

  @dagger.Module
  public abstract static class BindsModule {
    private BindsModule() {
    }

    @Binds
    @IntoMap
    @HiltViewModelMap
    @LazyClassKey(ProfileViewModel.class)
    public abstract ViewModel binds(ProfileViewModel vm);
  }

  @dagger.Module
  public static final class KeyModule {
    private KeyModule() {
    }

    @Provides
    @IntoMap
    @HiltViewModelMap.KeySet
    @LazyClassKey(ProfileViewModel.class)
    public static boolean provide() {
      // Only the key matters here; true is a placeholder value.
      return true;
    }
  }
}
