/*
 * Immutable offline preferences, defaulting to disabled.
 */
package cy.hexor.furumi.domain.model

data class OfflineSettings(
    val offlineModeEnabled: Boolean = false,
    val saveListenedTracksEnabled: Boolean = false,
    val storageLimitBytes: Long = DEFAULT_STORAGE_LIMIT_BYTES,
) {
    companion object {
        /**
         * 2 GiB = 2,147,483,648 bytes, one past Int.MAX_VALUE, so the Long operands are needed.
         */
        const val DEFAULT_STORAGE_LIMIT_BYTES: Long = 2L * 1024L * 1024L * 1024L
    }
}
