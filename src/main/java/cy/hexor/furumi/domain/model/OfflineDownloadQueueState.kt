/*
 * Immutable download-queue snapshot whose defaults describe an idle queue with no errors.
 */
package cy.hexor.furumi.domain.model

data class OfflineDownloadQueueState(
    val activeTrackIds: Set<Long> = emptySet(),
    val failedTrackIds: Set<Long> = emptySet(),
    val lastError: String? = null,
) {
    /**
     * Failed IDs alone leave this false.
     */
    val isDownloading: Boolean
        get() = activeTrackIds.isNotEmpty()
}
