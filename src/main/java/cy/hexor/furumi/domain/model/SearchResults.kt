package cy.hexor.furumi.domain.model

/**
 * artistMatches are the artists the server matched directly; trackArtists are taken from the
 * matched tracks.
 */
data class SearchResults(
    val artistMatches: List<ArtistCard>,
    val trackArtists: List<ArtistCard>,
    val tracks: List<TrackCard>,
)
