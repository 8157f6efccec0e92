/*
 * Request body naming the device that will host a new jam.
 */
package cy.hexor.furumi.data.remote.model

import com.squareup.moshi.Json

data class JamCreateRequest(
    @Json(name = "host_device_id") val hostDeviceId: String,
)
