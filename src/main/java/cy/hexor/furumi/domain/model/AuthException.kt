/*
 * Exception carrying an auth error message and an optional underlying cause.
 */
package cy.hexor.furumi.domain.model

class AuthException(message: String, cause: Throwable? = null) : Exception(message, cause)
