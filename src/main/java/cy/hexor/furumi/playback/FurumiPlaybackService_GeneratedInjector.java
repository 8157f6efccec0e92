/*
 * Declares the one method that injects dependencies into a FurumiPlaybackService.
 */
package cy.hexor.furumi.playback;

public interface FurumiPlaybackService_GeneratedInjector {
  void injectFurumiPlaybackService(FurumiPlaybackService furumiPlaybackService);
}
