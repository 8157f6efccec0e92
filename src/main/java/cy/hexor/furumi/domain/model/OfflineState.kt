/*
 * Snapshot of offline settings, sync progress, storage use and the last error.
 */
package cy.hexor.furumi.domain.model

data class OfflineState(
    val settings: OfflineSettings = OfflineSettings(),
    val isUsingNetworkFallback: Boolean = false,
    val isSyncing: Boolean = false,
    val lastSyncedAtMs: Long = 0L,
    val storageUsedBytes: Long = 0L,
    val cachedTrackCount: Int = 0,
    val lastError: String? = null,
) {
    /**
     * True if either offline mode is enabled or network fallback is active.
     */
    val isOfflineActive: Boolean
        get() = settings.offlineModeEnabled || isUsingNetworkFallback
}
