/*
 * Describes one cached audio file, with its size and access statistics, for eviction ordering.
 */
package cy.hexor.furumi.data.local

data class OfflineCachedMediaEntry(
    val trackId: Long,
    val path: String,
    val sizeBytes: Long,
    val lastAccessedAtMs: Long,
    val playCount: Int,
)
