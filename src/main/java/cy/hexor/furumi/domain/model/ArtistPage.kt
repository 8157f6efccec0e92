/*
 * One page of artists; hasMore tells whether another page follows.
 */
package cy.hexor.furumi.domain.model

data class ArtistPage(
    val items: List<ArtistCard>,
    val total: Long,
    val page: Int,
    val perPage: Int,
    val hasMore: Boolean,
)
