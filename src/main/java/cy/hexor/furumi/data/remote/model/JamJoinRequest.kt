package cy.hexor.furumi.data.remote.model

import com.squareup.moshi.Json

/**
 * Used for both join and leave.
 */
data class JamJoinRequest(
    @Json(name = "jam_id") val jamId: String,
    @Json(name = "device_id") val deviceId: String,
)
