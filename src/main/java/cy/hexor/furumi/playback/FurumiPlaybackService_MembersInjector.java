/*
 * Fills the playbackController and okHttpClient fields of an existing FurumiPlaybackService.
 * create stores two providers. injectMembers asks each provider for a value and passes it to the
 * static setters, which write straight to the fields, so those fields cannot be private.
 */
package cy.hexor.furumi.playback;

import dagger.MembersInjector;
import dagger.internal.Provider;

import okhttp3.OkHttpClient;

public final class FurumiPlaybackService_MembersInjector implements MembersInjector<FurumiPlaybackService> {
  private final Provider<PlaybackController> playbackControllerProvider;

  private final Provider<OkHttpClient> okHttpClientProvider;

  private FurumiPlaybackService_MembersInjector(
      Provider<PlaybackController> playbackControllerProvider,
      Provider<OkHttpClient> okHttpClientProvider) {
    this.playbackControllerProvider = playbackControllerProvider;
    this.okHttpClientProvider = okHttpClientProvider;
  }

  @Override
  public void injectMembers(FurumiPlaybackService instance) {
    // The controller is set before the client, and each provider's get runs once per call, so the
    // provider decides whether a value is new or shared.
    injectPlaybackController(instance, playbackControllerProvider.get());
    injectOkHttpClient(instance, okHttpClientProvider.get());
  }

  public static MembersInjector<FurumiPlaybackService> create(
      Provider<PlaybackController> playbackControllerProvider,
      Provider<OkHttpClient> okHttpClientProvider) {
    return new FurumiPlaybackService_MembersInjector(playbackControllerProvider, okHttpClientProvider);
  }

  /**
   * Static setters like this let a caller assign a field without building an injector.
   */
  public static void injectPlaybackController(FurumiPlaybackService instance,
      PlaybackController playbackController) {
    instance.playbackController = playbackController;
  }

  public static void injectOkHttpClient(FurumiPlaybackService instance, OkHttpClient okHttpClient) {
    instance.okHttpClient = okHttpClient;
  }
}
