package cy.hexor.furumi.data.local

/**
 * Read by OfflineLibraryStore; either hash may be null.
 */
internal data class OfflineTrackRecord(
    val audioHash: String?,
    val coverHash: String?
)
