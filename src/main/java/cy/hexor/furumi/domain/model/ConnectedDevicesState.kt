package cy.hexor.furumi.domain.model

/**
 * deviceId is this device; activeDeviceId is the device that plays, if any.
 */
data class ConnectedDevicesState(
    val deviceId: String,
    val activeDeviceId: String?,
    val currentJamId: String?,
    val remotePlaybackState: ConnectedPlaybackState?,
    val devices: List<ConnectedDevice> = emptyList(),
    val jams: List<ConnectedJam> = emptyList(),
) {
    val isCurrentDeviceActive: Boolean
        get() = activeDeviceId == deviceId
}
