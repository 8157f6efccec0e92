/*
 * Describes one offline manifest track decoded by Moshi: a required stream URL plus optional audio
 * and cover file metadata.
 */
package cy.hexor.furumi.data.remote.model

import com.squareup.moshi.Json

/**
 * Only id and streamUrl must appear in the JSON; every other field declares a null default for
 * when its key is absent.
 */
data class OfflineManifestTrackResponse(
    @Json(name = "id") val id: Long,
    @Json(name = "updated_at") val updatedAt: String? = null,
    @Json(name = "stream_url") val streamUrl: String,
    @Json(name = "audio_file_id") val audioFileId: Long? = null,
    @Json(name = "audio_hash") val audioHash: String? = null,
    @Json(name = "audio_size_bytes") val audioSizeBytes: Long? = null,
    @Json(name = "audio_mime_type") val audioMimeType: String? = null,
    @Json(name = "audio_updated_at") val audioUpdatedAt: String? = null,
    @Json(name = "cover_file_id") val coverFileId: Long? = null,
    @Json(name = "cover_url") val coverUrl: String? = null,
    @Json(name = "cover_hash") val coverHash: String? = null,
    @Json(name = "cover_updated_at") val coverUpdatedAt: String? = null,
)
