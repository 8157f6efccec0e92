/*
 * Contract for the player's data: library browsing, playlists, likes, listening history, search,
 * offline caching and connected-device jams. Each suspending call returns a Result. Offline
 * settings change through plain non-suspending setters, while offline status and the download
 * queue are read from two StateFlows. For connected devices, pollConnectedDevice sends this
 * device's playback state and gets back the device state with a list of commands.
 * sendConnectedDeviceCommand carries the optional arguments of one command.
 */
package cy.hexor.furumi.domain.repository

import cy.hexor.furumi.domain.model.ArtistDetail
import cy.hexor.furumi.domain.model.ArtistPage
import cy.hexor.furumi.domain.model.ConnectedCommand
import cy.hexor.furumi.domain.model.ConnectedDevicesState
import cy.hexor.furumi.domain.model.ConnectedJamUser
import cy.hexor.furumi.domain.model.ConnectedPlaybackState
import cy.hexor.furumi.domain.model.ListeningHistoryPage
import cy.hexor.furumi.domain.model.OfflineDownloadQueueState
import cy.hexor.furumi.domain.model.OfflineState
import cy.hexor.furumi.domain.model.OfflineSyncSummary
import cy.hexor.furumi.domain.model.PlaylistCard
import cy.hexor.furumi.domain.model.PlaylistDetail
import cy.hexor.furumi.domain.model.ReleaseDetail
import cy.hexor.furumi.domain.model.SearchResults
import cy.hexor.furumi.domain.model.TrackCard
import kotlinx.coroutines.flow.StateFlow

interface PlayerRepository {
    suspend fun getPlaylists(): Result<List<PlaylistCard>>

    /**
     * Page numbering starts from 1 by default, with 60 artists per page unless a limit is given.
     */
    suspend fun getArtists(
        page: Int = 1,
        limit: Int = 60,
        mine: Boolean = false,
    ): Result<ArtistPage>

    suspend fun getArtistDetail(artistId: Long): Result<ArtistDetail>

    suspend fun getReleaseDetail(releaseId: Long): Result<ReleaseDetail>

    suspend fun getPlaylistDetail(playlistId: Long): Result<PlaylistDetail>

    suspend fun createPlaylist(title: String): Result<PlaylistCard>

    suspend fun deletePlaylist(playlistId: Long): Result<Unit>

    suspend fun addTracksToPlaylist(playlistId: Long, trackIds: List<Long>): Result<Unit>

    suspend fun toggleLike(trackId: Long): Result<Boolean>

    suspend fun getLikedTrackIds(): Result<Set<Long>>

    suspend fun shareTrack(
        trackId: Long,
        title: String,
    ): Result<String>

    suspend fun getListeningHistory(
        page: Int = 1,
        limit: Int = 20,
    ): Result<ListeningHistoryPage>

    suspend fun recordListeningHistory(
        trackId: Long,
        startedAt: Long,
        durationListened: Int,
        completed: Boolean,
    ): Result<Unit>

    /**
     * StateFlow always holds a current value, so a new collector gets the latest offline state
     * straight away.
     */
    val offlineState: StateFlow<OfflineState>

    val offlineDownloadQueueState: StateFlow<OfflineDownloadQueueState>

    /**
     * These three setters return nothing and do not suspend, so they cannot report failure to
     * their callers.
     */
    fun setSaveListenedTracksEnabled(enabled: Boolean)

    fun setOfflineModeEnabled(enabled: Boolean)

    fun setOfflineStorageLimit(limitBytes: Long)

    suspend fun downloadTrackForOffline(track: TrackCard): Result<TrackCard>

    /**
     * Batch form of downloadTrackForOffline: the whole list comes back in a single Result, so one
     * failure value covers the batch.
     */
    suspend fun downloadTracksForOffline(tracks: List<TrackCard>): Result<List<TrackCard>>

    suspend fun syncOfflineLibrary(): Result<OfflineSyncSummary>

    suspend fun clearOfflineCache(): Result<Unit>

    suspend fun createJam(): Result<ConnectedDevicesState>

    suspend fun joinJam(jamId: String): Result<ConnectedDevicesState>

    suspend fun leaveJam(jamId: String): Result<ConnectedDevicesState>

    suspend fun searchJamUsers(query: String, limit: Int = 10): Result<List<ConnectedJamUser>>

    suspend fun inviteToJam(jamId: String, inviteeUserIds: List<Long>): Result<ConnectedDevicesState>

    /**
     * currentJamId can be omitted. The Pair gives the device state and the commands returned by
     * the same call.
     */
    suspend fun pollConnectedDevice(
        playbackState: ConnectedPlaybackState?,
        currentJamId: String? = null,
    ): Result<Pair<ConnectedDevicesState, List<ConnectedCommand>>>

    /**
     * Every argument after command is optional. targetDeviceId and jamId are both nullable, so a
     * command may name either, both or neither.
     */
    suspend fun sendConnectedDeviceCommand(
        targetDeviceId: String?,
        jamId: String?,
        command: String,
        payload: ConnectedPlaybackState? = null,
        tracks: List<TrackCard> = emptyList(),
        index: Int? = null,
        time: Double? = null,
        volume: Double? = null,
        shuffle: Boolean? = null,
        repeatMode: String? = null,
        fromIndex: Int? = null,
        toIndex: Int? = null,
    ): Result<Unit>

    suspend fun setActiveDevice(deviceId: String): Result<ConnectedDevicesState>

    suspend fun search(
        query: String,
        limit: Int = 20,
    ): Result<SearchResults>
}
