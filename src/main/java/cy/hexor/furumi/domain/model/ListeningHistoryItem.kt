/*
 * Immutable record of one track play, with playedAt kept as a raw string.
 */
package cy.hexor.furumi.domain.model

data class ListeningHistoryItem(
    val id: Long,
    val trackId: Long,
    val title: String,
    val artists: List<String>,
    val releaseTitle: String?,
    val playedAt: String,
    val durationListenedSeconds: Int?,
    val completed: Boolean,
)
