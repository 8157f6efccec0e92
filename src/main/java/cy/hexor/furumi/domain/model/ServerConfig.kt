package cy.hexor.furumi.domain.model

/**
 * What the login form gives: the server URL as typed and the user name.
 */
data class ServerConfig(
    val serverUrl: String,
    val username: String,
)
