/*
 * One jam member as the poll reports it. Missing flags default to false, and last_seen_ms defaults
 * to zero.
 */
package cy.hexor.furumi.data.remote.model

import com.squareup.moshi.Json

data class JamMemberResponse(
    @Json(name = "user_id") val userId: Long,
    @Json(name = "name") val name: String,
    @Json(name = "is_joined") val isJoined: Boolean = false,
    @Json(name = "is_current_user") val isCurrentUser: Boolean = false,
    @Json(name = "last_seen_ms") val lastSeenMs: Long = 0L,
)
