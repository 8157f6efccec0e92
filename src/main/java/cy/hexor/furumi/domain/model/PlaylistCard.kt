/*
 * Immutable playlist summary; ownership, saved flag, owner name and kind default when omitted.
 */
package cy.hexor.furumi.domain.model

data class PlaylistCard(
    val id: Long,
    val title: String,
    val trackCount: Int,
    val isPublic: Boolean,
    val isOwn: Boolean = false,
    val ownerName: String? = null,
    val isSaved: Boolean = false,
    val kind: String? = null,
)
