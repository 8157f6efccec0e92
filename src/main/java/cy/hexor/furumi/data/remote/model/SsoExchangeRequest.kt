package cy.hexor.furumi.data.remote.model

import com.squareup.moshi.Json

/**
 * The code comes from the SSO callback URL; device_name as in LoginRequest.
 */
data class SsoExchangeRequest(
    @Json(name = "code") val code: String,
    @Json(name = "device_name") val deviceName: String,
)
