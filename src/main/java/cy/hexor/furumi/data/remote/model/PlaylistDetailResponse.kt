package cy.hexor.furumi.data.remote.model

import com.squareup.moshi.Json

/** Playlist page: the playlist card (nested or top-level), its description and tracks. */
data class PlaylistDetailResponse(
    @Json(name = "playlist") val playlist: PlaylistCardResponse? = null,
    @Json(name = "id") val id: Long? = null,
    @Json(name = "title") val title: String? = null,
    @Json(name = "track_count") val trackCount: Int? = null,
    @Json(name = "is_public") val isPublic: Boolean? = null,
    @Json(name = "is_own") val isOwn: Boolean? = null,
    @Json(name = "owner_name") val ownerName: String? = null,
    @Json(name = "is_saved") val isSaved: Boolean? = null,
    @Json(name = "kind") val kind: String? = null,
    @Json(name = "description") val description: String? = null,
    @Json(name = "tracks") val tracks: List<TrackItemResponse> = emptyList(),
)
