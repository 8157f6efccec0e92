/*
 * Bundles a total of used bytes with a cached track count.
 */
package cy.hexor.furumi.data.local

data class OfflineStorageStats(
    val usedBytes: Long,
    val cachedTrackCount: Int
)
