/*
 * Immutable record of one jam participant, with a joined flag and a last-seen time in
 * milliseconds.
 */
package cy.hexor.furumi.domain.model

data class ConnectedJamMember(
    val userId: Long,
    val name: String,
    val isJoined: Boolean,
    val isCurrentUser: Boolean,
    val lastSeenMs: Long,
)
