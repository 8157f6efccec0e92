/*
 * Builds PlaybackController objects from a Context and an OkHttpClient held by two providers.
 * create captures the providers, and each get call resolves both and constructs a new controller
 * through newInstance.
 */
package cy.hexor.furumi.playback;

import android.content.Context;

import dagger.internal.Factory;
import dagger.internal.Provider;

import okhttp3.OkHttpClient;

public final class PlaybackController_Factory implements Factory<PlaybackController> {
  private final Provider<Context> contextProvider;

  private final Provider<OkHttpClient> okHttpClientProvider;

  private PlaybackController_Factory(Provider<Context> contextProvider,
      Provider<OkHttpClient> okHttpClientProvider) {
    this.contextProvider = contextProvider;
    this.okHttpClientProvider = okHttpClientProvider;
  }

  @Override
  public PlaybackController get() {
    // Both providers are read on every call, so two controllers get the same client only if its
    // provider returns one.
    return newInstance(contextProvider.get(), okHttpClientProvider.get());
  }

  public static PlaybackController_Factory create(Provider<Context> contextProvider,
      Provider<OkHttpClient> okHttpClientProvider) {
    return new PlaybackController_Factory(contextProvider, okHttpClientProvider);
  }

  /**
   * Constructs directly from dependencies already at hand, in constructor order.
   */
  public static PlaybackController newInstance(Context context, OkHttpClient okHttpClient) {
    return new PlaybackController(context, okHttpClient);
  }
}
