/*
 * Base for the playback service; it fills the injected fields in onCreate before
 * MediaSessionService's own onCreate runs, so a subclass that calls super.onCreate first can use
 * them right after. The component manager is created on first use under a lock, using a volatile
 * field and a second null check, so concurrent callers share one instance.
 */
package cy.hexor.furumi.playback;

import androidx.media3.session.MediaSessionService;
import dagger.hilt.android.internal.managers.ServiceComponentManager;
import dagger.hilt.internal.GeneratedComponentManagerHolder;

/** Hand-written stand-in for what Hilt's processor would generate. */
public abstract class Hilt_FurumiPlaybackService extends MediaSessionService implements GeneratedComponentManagerHolder {
  private volatile ServiceComponentManager componentManager;
  private final Object componentManagerLock = new Object();
  private boolean injected = false;

  @Override
  public void onCreate() {
    inject();
    super.onCreate();
  }

  @Override
  public final Object generatedComponent() {
    return componentManager().generatedComponent();
  }

  @Override
  public final ServiceComponentManager componentManager() {
    if (componentManager == null) {
      synchronized (componentManagerLock) {
        if (componentManager == null) {
          componentManager = new ServiceComponentManager(this);
        }
      }
    }
    return componentManager;
  }

  protected void inject() {
    // The flag makes repeat calls no-ops, so fields are injected once per service instance.
    if (!injected) {
      injected = true;
      ((FurumiPlaybackService_GeneratedInjector) generatedComponent()).injectFurumiPlaybackService((FurumiPlaybackService) this);
    }
  }
}
