package cy.hexor.furumi.data.remote.model

import com.squareup.moshi.Json

/**
 * Every field is optional; a command carries only the ones it needs. A full playback state fills
 * track, queue, queue_index, position, duration, paused, shuffle, repeat_mode and volume.
 */
data class ConnectedCommandPayloadBody(
    @Json(name = "track") val track: TrackItemResponse? = null,
    @Json(name = "queue") val queue: List<TrackItemResponse>? = null,
    @Json(name = "queue_index") val queueIndex: Int? = null,
    @Json(name = "position_seconds") val positionSeconds: Double? = null,
    @Json(name = "duration_seconds") val durationSeconds: Double? = null,
    @Json(name = "paused") val paused: Boolean? = null,
    @Json(name = "shuffle") val shuffle: Boolean? = null,
    @Json(name = "repeat_mode") val repeatMode: String? = null,
    @Json(name = "volume") val volume: Double? = null,
    @Json(name = "from_index") val fromIndex: Int? = null,
    @Json(name = "to_index") val toIndex: Int? = null,
)
