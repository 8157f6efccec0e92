/*
 * Maps the auth responses to the domain User and AuthTokens, turning the token lifetime into an
 * absolute expiry.
 */
package cy.hexor.furumi.data.remote.model

import cy.hexor.furumi.domain.model.AuthTokens
import cy.hexor.furumi.domain.model.User

fun UserResponse.toDomain(): User = User(id = id, name = name, role = role)

/**
 * The expiry instant is now plus expires_in, both in epoch seconds.
 */
fun TokenResponse.toDomain(nowEpochSeconds: Long = System.currentTimeMillis() / 1_000L): AuthTokens {
    // With now 1,000 and expires_in 3,600, the expiry is 4,600. A missing expires_in defaults to
    // 0, so the expiry equals now.
    return AuthTokens(
        accessToken = accessToken,
        refreshToken = refreshToken,
        tokenType = tokenType,
        expiresInSeconds = expiresIn,
        expiresAtEpochSeconds = nowEpochSeconds + expiresIn
    )
}
