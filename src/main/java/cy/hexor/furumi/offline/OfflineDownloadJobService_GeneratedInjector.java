/*
 * Declares the single entry point that injects an OfflineDownloadJobService's fields.
 */
package cy.hexor.furumi.offline;

public interface OfflineDownloadJobService_GeneratedInjector {
  void injectOfflineDownloadJobService(OfflineDownloadJobService offlineDownloadJobService);
}
