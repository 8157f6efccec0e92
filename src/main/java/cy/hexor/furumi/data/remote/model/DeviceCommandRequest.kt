package cy.hexor.furumi.data.remote.model

import com.squareup.moshi.Json

/**
 * Inside a jam target_device_id is null and the jam receives the command.
 */
data class DeviceCommandRequest(
    @Json(name = "target_device_id") val targetDeviceId: String?,
    @Json(name = "jam_id") val jamId: String?,
    @Json(name = "command") val command: String,
    @Json(name = "payload") val payload: ConnectedCommandPayloadBody,
)
