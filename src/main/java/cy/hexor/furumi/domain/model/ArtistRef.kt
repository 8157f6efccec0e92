/*
 * Bare artist reference holding only an id and a name.
 */
package cy.hexor.furumi.domain.model

data class ArtistRef(
    val id: Long,
    val name: String,
)
