/*
 * Pairs a track id with a file path and whether it holds audio.
 */
package cy.hexor.furumi.data.local

data class OfflineStaleMediaPath(
    val trackId: Long,
    val path: String,
    val isAudio: Boolean
)
