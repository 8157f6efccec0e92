/*
 * An artist's full page: its card, releases, top and featured tracks.
 */
package cy.hexor.furumi.domain.model

data class ArtistDetail(
    val artist: ArtistCard,
    val releases: List<ReleaseCard>,
    val topTracks: List<TrackCard>,
    val featuredTracks: List<TrackCard>,
)
