/*
 * Request body inviting users by id into a jam, sent on behalf of one device.
 */
package cy.hexor.furumi.data.remote.model

import com.squareup.moshi.Json

data class JamInviteRequest(
    @Json(name = "jam_id") val jamId: String,
    @Json(name = "device_id") val deviceId: String,
    @Json(name = "user_ids") val userIds: List<Long>,
)
