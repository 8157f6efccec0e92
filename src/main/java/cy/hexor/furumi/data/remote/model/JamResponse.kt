package cy.hexor.furumi.data.remote.model

import com.squareup.moshi.Json

/**
 * The flags are seen from the polling user: is_owner and is_member refer to them.
 */
data class JamResponse(
    @Json(name = "id") val id: String,
    @Json(name = "is_active") val isActive: Boolean = false,
    @Json(name = "is_owner") val isOwner: Boolean = false,
    @Json(name = "is_member") val isMember: Boolean = false,
    @Json(name = "members") val members: List<JamMemberResponse> = emptyList(),
)
