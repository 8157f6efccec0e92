package cy.hexor.furumi.data.local

/**
 * Private, so usable only within this file; either hash may be null.
 */
private data class OfflineTrackRecord(
    val audioHash: String?,
    val coverHash: String?
)
