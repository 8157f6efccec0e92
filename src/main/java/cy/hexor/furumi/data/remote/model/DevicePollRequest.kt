/*
 * Poll body: identifies this device and may carry its jam and current playback state.
 */
package cy.hexor.furumi.data.remote.model

import com.squareup.moshi.Json

data class DevicePollRequest(
    @Json(name = "device_id") val deviceId: String,
    @Json(name = "user_agent") val userAgent: String,
    @Json(name = "current_jam_id") val currentJamId: String? = null,
    @Json(name = "playback_state") val playbackState: ConnectedPlaybackStateBody? = null,
)
