/*
 * Creates PlayerViewModel objects from five providers: AuthRepository, PlayerRepository,
 * MediaImageLoader, PlaybackController and AppClientInfo. create stores the providers once. Each
 * get pulls one value from every provider in that order and hands them to newInstance, which calls
 * the constructor with the same order. newInstance can also be called directly when the five
 * dependencies already exist, without any providers.
 */
package cy.hexor.furumi.ui.player;

import cy.hexor.furumi.data.remote.AppClientInfo;
import cy.hexor.furumi.data.repository.MediaImageLoader;
import cy.hexor.furumi.domain.repository.AuthRepository;
import cy.hexor.furumi.domain.repository.PlayerRepository;
import cy.hexor.furumi.playback.PlaybackController;

import dagger.internal.Factory;
import dagger.internal.Provider;

public final class PlayerViewModel_Factory implements Factory<PlayerViewModel> {
  private final Provider<AuthRepository> authRepositoryProvider;

  private final Provider<PlayerRepository> playerRepositoryProvider;

  private final Provider<MediaImageLoader> mediaImageLoaderProvider;

  private final Provider<PlaybackController> playbackControllerProvider;

  private final Provider<AppClientInfo> appClientInfoProvider;

  /**
   * Private, so instances come only from create.
   */
  private PlayerViewModel_Factory(Provider<AuthRepository> authRepositoryProvider,
      Provider<PlayerRepository> playerRepositoryProvider,
      Provider<MediaImageLoader> mediaImageLoaderProvider,
      Provider<PlaybackController> playbackControllerProvider,
      Provider<AppClientInfo> appClientInfoProvider) {
    this.authRepositoryProvider = authRepositoryProvider;
    this.playerRepositoryProvider = playerRepositoryProvider;
    this.mediaImageLoaderProvider = mediaImageLoaderProvider;
    this.playbackControllerProvider = playbackControllerProvider;
    this.appClientInfoProvider = appClientInfoProvider;
  }

  @Override
  public PlayerViewModel get() {
    // All five providers are resolved again on each call, so scoping in the providers decides what
    // is shared between view models. If any get throws, the exception propagates and no
    // PlayerViewModel is built.
    return newInstance(authRepositoryProvider.get(), playerRepositoryProvider.get(), mediaImageLoaderProvider.get(), playbackControllerProvider.get(), appClientInfoProvider.get());
  }

  public static PlayerViewModel_Factory create(Provider<AuthRepository> authRepositoryProvider,
      Provider<PlayerRepository> playerRepositoryProvider,
      Provider<MediaImageLoader> mediaImageLoaderProvider,
      Provider<PlaybackController> playbackControllerProvider,
      Provider<AppClientInfo> appClientInfoProvider) {
    return new PlayerViewModel_Factory(authRepositoryProvider, playerRepositoryProvider, mediaImageLoaderProvider, playbackControllerProvider, appClientInfoProvider);
  }

  /**
   * The parameter order matches the PlayerViewModel constructor, and get passes its arguments in
   * this same order.
   */
  public static PlayerViewModel newInstance(AuthRepository authRepository,
      PlayerRepository playerRepository, MediaImageLoader mediaImageLoader,
      PlaybackController playbackController, AppClientInfo appClientInfo) {
    return new PlayerViewModel(authRepository, playerRepository, mediaImageLoader, playbackController, appClientInfo);
  }
}
