package cy.hexor.furumi.data.remote.model

import com.squareup.moshi.Json

/**
 * device_id is the device to make active; source_device_id is the one asking.
 */
data class DeviceActiveRequest(
    @Json(name = "device_id") val deviceId: String,
    @Json(name = "source_device_id") val sourceDeviceId: String,
)
