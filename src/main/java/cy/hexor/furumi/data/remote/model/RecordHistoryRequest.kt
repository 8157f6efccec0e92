package cy.hexor.furumi.data.remote.model

import com.squareup.moshi.Json

/**
 * started_at as the caller gives it; duration_listened in seconds.
 */
data class RecordHistoryRequest(
    @Json(name = "track_id") val trackId: Long,
    @Json(name = "started_at") val startedAt: Long,
    @Json(name = "duration_listened") val durationListened: Int,
    @Json(name = "completed") val completed: Boolean,
)
