package cy.hexor.furumi.data.remote.model

import com.squareup.moshi.Json

/**
 * Whether the device is active follows from the poll's active_device_id.
 */
data class ConnectedDeviceResponse(
    @Json(name = "id") val id: String,
    @Json(name = "name") val name: String,
)
