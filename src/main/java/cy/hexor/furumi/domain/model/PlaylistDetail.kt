/*
 * Pairs a playlist summary with its optional description and track list.
 */
package cy.hexor.furumi.domain.model

data class PlaylistDetail(
    val playlist: PlaylistCard,
    val description: String?,
    val tracks: List<TrackCard>,
)
