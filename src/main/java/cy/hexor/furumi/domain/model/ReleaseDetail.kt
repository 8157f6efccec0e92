/*
 * A release together with its artists and its track list.
 */
package cy.hexor.furumi.domain.model

data class ReleaseDetail(
    val release: ReleaseCard,
    val artists: List<ArtistCard>,
    val tracks: List<TrackCard>,
)
