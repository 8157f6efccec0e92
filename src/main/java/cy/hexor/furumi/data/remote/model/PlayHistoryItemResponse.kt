/*
 * Carries one decoded play history entry with its nested track and listening details.
 */
package cy.hexor.furumi.data.remote.model

import com.squareup.moshi.Json

/**
 * Only release_title and duration_listened may be absent, defaulting to null.
 */
data class PlayHistoryItemResponse(
    @Json(name = "id") val id: Long,
    @Json(name = "track_id") val trackId: Long,
    @Json(name = "track_title") val trackTitle: String,
    @Json(name = "release_title") val releaseTitle: String? = null,
    @Json(name = "track") val track: TrackItemResponse,
    @Json(name = "played_at") val playedAt: String,
    @Json(name = "duration_listened") val durationListened: Double? = null,
    @Json(name = "completed") val completed: Boolean,
)
