/*
 * Login body that Moshi writes with the keys username, password and device_name.
 */
package cy.hexor.furumi.data.remote.model

import com.squareup.moshi.Json

data class LoginRequest(
    @Json(name = "username")
    val username: String,
    @Json(name = "password")
    val password: String,
    @Json(name = "device_name")
    val deviceName: String,
)
