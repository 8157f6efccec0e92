/*
 * Declares the Retrofit calls the player uses for search, catalog, likes, playlists, history,
 * offline data, device sync and jam sessions. Callers build each endpoint address and pass it
 * through @Url. Only search text, paging and the mine flag travel as query parameters. Every
 * method suspends and throws on transport failures, while HTTP errors come back in the returned
 * Response for the caller to check. Polling, setting the active device and every jam call except
 * user search decode into DevicePollResponse, so one model carries the shared sync state.
 */
package cy.hexor.furumi.data.remote.api

import cy.hexor.furumi.data.remote.model.AddPlaylistTracksRequest
import cy.hexor.furumi.data.remote.model.ArtistDetailResponse
import cy.hexor.furumi.data.remote.model.ArtistPageResponse
import cy.hexor.furumi.data.remote.model.CreatePlaylistRequest
import cy.hexor.furumi.data.remote.model.DeviceActiveRequest
import cy.hexor.furumi.data.remote.model.DeviceCommandRequest
import cy.hexor.furumi.data.remote.model.DevicePollRequest
import cy.hexor.furumi.data.remote.model.DevicePollResponse
import cy.hexor.furumi.data.remote.model.JamCreateRequest
import cy.hexor.furumi.data.remote.model.JamInviteRequest
import cy.hexor.furumi.data.remote.model.JamJoinRequest
import cy.hexor.furumi.data.remote.model.JamUserResponse
import cy.hexor.furumi.data.remote.model.LikeToggleResponse
import cy.hexor.furumi.data.remote.model.LikedTrackIdsResponse
import cy.hexor.furumi.data.remote.model.OfflineManifestResponse
import cy.hexor.furumi.data.remote.model.PlayHistoryPageResponse
import cy.hexor.furumi.data.remote.model.PlaylistCardResponse
import cy.hexor.furumi.data.remote.model.PlaylistDetailResponse
import cy.hexor.furumi.data.remote.model.RecordHistoryRequest
import cy.hexor.furumi.data.remote.model.ReleaseDetailResponse
import cy.hexor.furumi.data.remote.model.SearchResponse
import cy.hexor.furumi.data.remote.model.SharePlaylistRequest
import cy.hexor.furumi.data.remote.model.SharePlaylistResponse
import cy.hexor.furumi.data.remote.model.TrackItemResponse
import cy.hexor.furumi.data.remote.model.TracksByIdsRequest
import retrofit2.Response
import retrofit2.http.Body
import retrofit2.http.DELETE
import retrofit2.http.GET
import retrofit2.http.Headers
import retrofit2.http.POST
import retrofit2.http.Query
import retrofit2.http.Url

/** Player endpoints; every call takes its full URL and returns the raw Retrofit [Response]. */
interface PlayerApi {
    // ---- search & catalog ----
    @GET
    @Headers("Accept: application/json")
    suspend fun search(@Url url: String, @Query("q") query: String, @Query("limit") limit: Int): Response<SearchResponse>

    /**
     * The release is identified only by the URL, and no query parameters are added.
     */
    @GET
    @Headers("Accept: application/json")
    suspend fun releaseDetail(@Url url: String): Response<ReleaseDetailResponse>

    /**
     * All fields of ArtistDetailResponse default to null or empty lists, so callers must handle a
     * sparse payload.
     */
    @GET
    @Headers("Accept: application/json")
    suspend fun artistDetail(@Url url: String): Response<ArtistDetailResponse>

    /**
     * page and limit are sent as given, and mine is always sent, as the text true or false.
     */
    @GET
    @Headers("Accept: application/json")
    suspend fun artists(
        @Url url: String,
        @Query("page") page: Int,
        @Query("limit") limit: Int,
        @Query("mine") mine: Boolean,
    ): Response<ArtistPageResponse>

    // ---- likes ----
    @POST
    @Headers("Accept: application/json")
    suspend fun toggleLike(@Url url: String): Response<LikeToggleResponse>

    /**
     * Returns the liked track IDs, which pair with the bodiless toggleLike POST above that flips a
     * single like.
     */
    @GET
    @Headers("Accept: application/json")
    suspend fun likes(@Url url: String): Response<LikedTrackIdsResponse>

    // ---- playlists ----
    @GET
    @Headers("Accept: application/json")
    suspend fun playlists(@Url url: String): Response<List<PlaylistCardResponse>>

    /**
     * Unlike the playlists list above, which yields cards, this loads one playlist addressed
     * wholly by its URL.
     */
    @GET
    @Headers("Accept: application/json")
    suspend fun playlistDetail(@Url url: String): Response<PlaylistDetailResponse>

    /**
     * Returns the new playlist in the same card shape as the entries of the playlists list.
     */
    @POST
    @Headers("Accept: application/json", "Content-Type: application/json")
    suspend fun createPlaylist(@Url url: String, @Body body: CreatePlaylistRequest): Response<PlaylistCardResponse>

    /**
     * Response<Unit> discards any body, so success can be read only from the status code.
     */
    @DELETE
    @Headers("Accept: application/json")
    suspend fun deletePlaylist(@Url url: String): Response<Unit>

    /**
     * IDs go under the track_ids key, and an empty list is sent unchanged with no local check.
     */
    @POST
    @Headers("Accept: application/json", "Content-Type: application/json")
    suspend fun addTracksToPlaylist(
        @Url url: String,
        @Body body: AddPlaylistTracksRequest,
    ): Response<Unit>

    /**
     * Unlike adding tracks, sharing returns a typed SharePlaylistResponse body.
     */
    @POST
    @Headers("Accept: application/json", "Content-Type: application/json")
    suspend fun sharePlaylist(
        @Url url: String,
        @Body body: SharePlaylistRequest,
    ): Response<SharePlaylistResponse>

    /**
     * The ID batch travels in a POST body rather than the query string, so long lists do not
     * lengthen the URL.
     */
    @POST
    @Headers("Accept: application/json", "Content-Type: application/json")
    suspend fun tracksByIds(@Url url: String, @Body body: TracksByIdsRequest): Response<List<TrackItemResponse>>

    // ---- history ----
    @GET
    @Headers("Accept: application/json")
    suspend fun history(
        @Url url: String,
        @Query("page") page: Int,
        @Query("limit") limit: Int,
    ): Response<PlayHistoryPageResponse>

    /**
     * The reply body is discarded, so only isSuccessful shows whether the play was recorded.
     */
    @POST
    @Headers("Accept: application/json", "Content-Type: application/json")
    suspend fun recordHistory(@Url url: String, @Body body: RecordHistoryRequest): Response<Unit>

    // ---- offline ----
    @GET
    @Headers("Accept: application/json")
    suspend fun offlineManifest(@Url url: String): Response<OfflineManifestResponse>

    // ---- device sync ----
    @POST
    @Headers("Accept: application/json", "Content-Type: application/json")
    suspend fun pollDevice(@Url url: String, @Body body: DevicePollRequest): Response<DevicePollResponse>

    /**
     * The reply has the same DevicePollResponse shape as a poll.
     */
    @POST
    @Headers("Accept: application/json", "Content-Type: application/json")
    suspend fun setActiveDevice(@Url url: String, @Body body: DeviceActiveRequest): Response<DevicePollResponse>

    /**
     * This is the only device call with an empty reply, so it yields no sync state.
     */
    @POST
    @Headers("Accept: application/json", "Content-Type: application/json")
    suspend fun sendDeviceCommand(@Url url: String, @Body body: DeviceCommandRequest): Response<Unit>

    // ---- jam ----
    @POST
    @Headers("Accept: application/json", "Content-Type: application/json")
    suspend fun createJam(@Url url: String, @Body body: JamCreateRequest): Response<DevicePollResponse>

    /**
     * Join and leave both send JamJoinRequest, so at this layer only the URL tells them apart.
     */
    @POST
    @Headers("Accept: application/json", "Content-Type: application/json")
    suspend fun joinJam(@Url url: String, @Body body: JamJoinRequest): Response<DevicePollResponse>

    /**
     * Like join, leaving answers with a DevicePollResponse.
     */
    @POST
    @Headers("Accept: application/json", "Content-Type: application/json")
    suspend fun leaveJam(@Url url: String, @Body body: JamJoinRequest): Response<DevicePollResponse>

    /**
     * Invites use their own JamInviteRequest body but return the same poll shape as the other jam
     * calls.
     */
    @POST
    @Headers("Accept: application/json", "Content-Type: application/json")
    suspend fun inviteToJam(@Url url: String, @Body body: JamInviteRequest): Response<DevicePollResponse>

    /**
     * Sends q and limit as query parameters and returns a bare list rather than a page object.
     */
    @GET
    @Headers("Accept: application/json")
    suspend fun searchJamUsers(
        @Url url: String,
        @Query("q") query: String,
        @Query("limit") limit: Int,
    ): Response<List<JamUserResponse>>
}
