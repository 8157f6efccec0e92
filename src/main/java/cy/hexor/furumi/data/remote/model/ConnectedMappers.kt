/*
 * Converts between the connected-devices wire models and domain types. Outgoing playback state
 * becomes either a poll body or a command payload, and incoming poll and command responses become
 * domain state. Every track conversion needs the server base URL, which is passed down to each
 * track mapper. The per-device active and current flags are not sent by the server; they come from
 * comparing each device id with the poll's active and own device ids.
 */
package cy.hexor.furumi.data.remote.model

import cy.hexor.furumi.domain.model.ConnectedCommand
import cy.hexor.furumi.domain.model.ConnectedCommandPayload
import cy.hexor.furumi.domain.model.ConnectedDevice
import cy.hexor.furumi.domain.model.ConnectedDevicesState
import cy.hexor.furumi.domain.model.ConnectedJam
import cy.hexor.furumi.domain.model.ConnectedJamMember
import cy.hexor.furumi.domain.model.ConnectedJamUser
import cy.hexor.furumi.domain.model.ConnectedPlaybackState

/**
 * Produces the full-state body that a poll's playback_state holds. Every field is copied, and the
 * queue is mapped track by track.
 */
fun ConnectedPlaybackState.toBody(): ConnectedPlaybackStateBody {
    return ConnectedPlaybackStateBody(
        track = track?.toTrackItemResponse(),
        queue = tracks.map { it.toTrackItemResponse() },
        queueIndex = index,
        positionSeconds = positionSeconds,
        durationSeconds = durationSeconds,
        paused = paused,
        shuffle = shuffle,
        repeatMode = repeatMode,
        volume = volume
    )
}

/**
 * Copies the same fields as toBody into the all-optional command payload shape. Every copied field
 * is therefore non-null, while from_index and to_index stay null.
 */
fun ConnectedPlaybackState.toCommandPayloadBody(): ConnectedCommandPayloadBody {
    return ConnectedCommandPayloadBody(
        track = track?.toTrackItemResponse(),
        queue = tracks.map { it.toTrackItemResponse() },
        queueIndex = index,
        positionSeconds = positionSeconds,
        durationSeconds = durationSeconds,
        paused = paused,
        shuffle = shuffle,
        repeatMode = repeatMode,
        volume = volume
    )
}

/**
 * A device is marked active when its id equals active_device_id and current when it equals
 * device_id. If active_device_id is null, no device is active. The response's commands list is not
 * mapped here.
 */
fun DevicePollResponse.toDomain(baseUrl: String): ConnectedDevicesState {
    return ConnectedDevicesState(
        deviceId = deviceId,
        activeDeviceId = activeDeviceId,
        currentJamId = currentJamId,
        remotePlaybackState = playbackState?.toDomain(baseUrl),
        devices = devices.map { device ->
            ConnectedDevice(device.id, device.name, device.id == activeDeviceId, device.id == deviceId)
        },
        jams = jams.map { jam ->
            ConnectedJam(
                id = jam.id,
                isActive = jam.isActive,
                isOwner = jam.isOwner,
                isMember = jam.isMember,
                members = jam.members.map { member ->
                    ConnectedJamMember(member.userId, member.name, member.isJoined, member.isCurrentUser, member.lastSeenMs)
                }
            )
        }
    )
}

/**
 * A missing payload is mapped as an empty body, so the domain payload is never null and carries no
 * playback state.
 */
fun ConnectedCommandResponse.toDomain(baseUrl: String): ConnectedCommand {
    return ConnectedCommand(
        id = id,
        command = command,
        payload = (payload ?: ConnectedCommandPayloadBody()).toDomain(baseUrl)
    )
}

/**
 * Copies the user fields one to one; display name and email stay null when absent.
 */
fun JamUserResponse.toDomain(): ConnectedJamUser {
    return ConnectedJamUser(id = id, username = username, displayName = displayName, email = email)
}

/**
 * The wire defaults have already filled any missing fields, so this copies them one to one and
 * maps only the tracks.
 */
private fun ConnectedPlaybackStateBody.toDomain(baseUrl: String): ConnectedPlaybackState {
    return ConnectedPlaybackState(
        track = track?.toDomain(baseUrl),
        tracks = queue.map { it.toDomain(baseUrl) },
        index = queueIndex,
        positionSeconds = positionSeconds,
        durationSeconds = durationSeconds,
        paused = paused,
        shuffle = shuffle,
        repeatMode = repeatMode,
        volume = volume
    )
}

/**
 * queue becomes tracks, queue_index index and position_seconds time. A payload with a queue or a
 * track also yields a playback state, for the play and transfer commands.
 */
private fun ConnectedCommandPayloadBody.toDomain(baseUrl: String): ConnectedCommandPayload {
    val mappedTrack = track?.toDomain(baseUrl)
    val mappedTracks = queue.orEmpty().map { it.toDomain(baseUrl) }
    // For example, a queue of 3 with queue_index 1 and no track gives track = queue[1] and index
    // 1. A track alone gives a one-item tracks list and index 0. An out-of-range index leaves
    // track null. Missing fields take defaults here, and paused defaults to false, unlike the wire
    // body's true.
    val playbackState = if (queue == null && track == null) null else ConnectedPlaybackState(
        track = mappedTrack ?: mappedTracks.getOrNull(queueIndex ?: 0),
        tracks = mappedTracks.ifEmpty { listOfNotNull(mappedTrack) },
        index = queueIndex ?: 0,
        positionSeconds = positionSeconds ?: 0.0,
        durationSeconds = durationSeconds ?: 0.0,
        paused = paused ?: false,
        shuffle = shuffle ?: false,
        repeatMode = repeatMode ?: "off",
        volume = volume ?: 1.0
    )
    // The raw fields are passed through still nullable, so a command can tell an absent value from
    // a default. tracks is the mapped queue, and it is empty when no queue came.
    return ConnectedCommandPayload(
        playbackState = playbackState,
        tracks = mappedTracks,
        index = queueIndex,
        time = positionSeconds,
        volume = volume,
        shuffle = shuffle,
        repeatMode = repeatMode,
        fromIndex = fromIndex,
        toIndex = toIndex
    )
}
