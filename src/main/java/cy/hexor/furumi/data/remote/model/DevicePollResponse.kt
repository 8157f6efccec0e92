package cy.hexor.furumi.data.remote.model

import com.squareup.moshi.Json

/**
 * device_id echoes this device; playback_state is the active device's playback, if any. Also
 * returned by the active-device and jam calls.
 */
data class DevicePollResponse(
    @Json(name = "device_id") val deviceId: String,
    @Json(name = "active_device_id") val activeDeviceId: String? = null,
    @Json(name = "current_jam_id") val currentJamId: String? = null,
    @Json(name = "playback_state") val playbackState: ConnectedPlaybackStateBody? = null,
    @Json(name = "devices") val devices: List<ConnectedDeviceResponse> = emptyList(),
    @Json(name = "jams") val jams: List<JamResponse> = emptyList(),
    @Json(name = "commands") val commands: List<ConnectedCommandResponse> = emptyList(),
)
