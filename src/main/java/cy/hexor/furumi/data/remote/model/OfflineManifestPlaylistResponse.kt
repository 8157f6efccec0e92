/*
 * One playlist entry of the offline manifest: its metadata, ownership and visibility flags, and
 * the ids of its tracks.
 */
package cy.hexor.furumi.data.remote.model

import com.squareup.moshi.Json

/**
 * Only id and title lack defaults; the optional strings fall back to null, the flags to false and
 * track_ids to an empty list.
 */
data class OfflineManifestPlaylistResponse(
    @Json(name = "id")
    val id: Long,
    @Json(name = "title")
    val title: String,
    @Json(name = "description")
    val description: String? = null,
    @Json(name = "updated_at")
    val updatedAt: String? = null,
    @Json(name = "is_own")
    val isOwn: Boolean = false,
    @Json(name = "owner_name")
    val ownerName: String? = null,
    @Json(name = "is_public")
    val isPublic: Boolean = false,
    @Json(name = "is_saved")
    val isSaved: Boolean = false,
    @Json(name = "kind")
    val kind: String? = null,
    @Json(name = "track_ids")
    val trackIds: List<Long> = emptyList(),
)
