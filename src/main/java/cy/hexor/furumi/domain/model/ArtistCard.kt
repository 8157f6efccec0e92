/*
 * Artist summary for list rows: name, optional image, release and track counts.
 */
package cy.hexor.furumi.domain.model

data class ArtistCard(
    val id: Long,
    val name: String,
    val imageUrl: String?,
    val releaseCount: Int,
    val trackCount: Int,
)
