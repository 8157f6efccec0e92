/*
 * Immutable track and playlist counts from one sync, plus its time.
 */
package cy.hexor.furumi.domain.model

data class OfflineSyncSummary(
    val trackCount: Int,
    val playlistCount: Int,
    val syncedAtMs: Long,
)
