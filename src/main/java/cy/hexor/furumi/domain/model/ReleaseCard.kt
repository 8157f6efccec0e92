/*
 * Immutable release summary; type, year and cover URL may be null.
 */
package cy.hexor.furumi.domain.model

data class ReleaseCard(
    val id: Long,
    val title: String,
    val releaseType: String?,
    val year: Int?,
    val coverUrl: String?,
    val trackCount: Int,
)
