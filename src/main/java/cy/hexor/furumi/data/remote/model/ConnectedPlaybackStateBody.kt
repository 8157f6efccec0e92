package cy.hexor.furumi.data.remote.model

import com.squareup.moshi.Json

/**
 * One device's playback as sent in a poll and as returned for the active device. Times are in
 * seconds.
 */
data class ConnectedPlaybackStateBody(
    @Json(name = "track") val track: TrackItemResponse? = null,
    @Json(name = "queue") val queue: List<TrackItemResponse> = emptyList(),
    @Json(name = "queue_index") val queueIndex: Int = 0,
    @Json(name = "position_seconds") val positionSeconds: Double = 0.0,
    @Json(name = "duration_seconds") val durationSeconds: Double = 0.0,
    @Json(name = "paused") val paused: Boolean = true,
    @Json(name = "shuffle") val shuffle: Boolean = false,
    @Json(name = "repeat_mode") val repeatMode: String = "off",
    @Json(name = "volume") val volume: Double = 1.0,
)
