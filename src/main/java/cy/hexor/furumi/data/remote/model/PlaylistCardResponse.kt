/*
 * Describes a playlist card decoded by Moshi, with ownership, visibility and saved flags.
 */
package cy.hexor.furumi.data.remote.model

import com.squareup.moshi.Json

/**
 * Only id and title are required; other fields default to 0, false or null.
 */
data class PlaylistCardResponse(
    @Json(name = "id") val id: Long,
    @Json(name = "title") val title: String,
    @Json(name = "track_count") val trackCount: Int = 0,
    @Json(name = "is_own") val isOwn: Boolean = false,
    @Json(name = "owner_name") val ownerName: String? = null,
    @Json(name = "is_public") val isPublic: Boolean = false,
    @Json(name = "is_saved") val isSaved: Boolean = false,
    @Json(name = "kind") val kind: String? = null,
)
