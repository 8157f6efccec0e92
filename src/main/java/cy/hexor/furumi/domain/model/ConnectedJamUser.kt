/*
 * Immutable record of a jam user's identity and optional contact fields.
 */
package cy.hexor.furumi.domain.model

data class ConnectedJamUser(
    val id: Long,
    val username: String,
    val displayName: String?,
    val email: String?,
) {
    /**
     * A null, empty or blank displayName falls back to username.
     */
    val displayLabel: String
        get() = displayName?.takeIf(String::isNotBlank) ?: username
}
