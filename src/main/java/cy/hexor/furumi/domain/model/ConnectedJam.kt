/*
 * A jam, with this user's owner and member flags and its members.
 */
package cy.hexor.furumi.domain.model

data class ConnectedJam(
    val id: String,
    val isActive: Boolean,
    val isOwner: Boolean,
    val isMember: Boolean,
    val members: List<ConnectedJamMember> = emptyList(),
)
