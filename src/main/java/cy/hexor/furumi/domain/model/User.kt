/*
 * Holds a user's numeric id, name and role string as an immutable value.
 */
package cy.hexor.furumi.domain.model

data class User(
    val id: Int,
    val name: String,
    val role: String,
)
