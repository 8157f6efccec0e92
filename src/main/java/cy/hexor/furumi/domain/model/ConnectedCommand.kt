package cy.hexor.furumi.domain.model

/**
 * A command sent by another device; a null id cannot be deduplicated.
 */
data class ConnectedCommand(
    val id: String?,
    val command: String,
    val payload: ConnectedCommandPayload,
)
