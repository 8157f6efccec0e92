/*
 * Implements the player repository on top of the server API and a set of local offline stores.
 * Most methods follow one path: check the offline-mode flag, read the stored base URL, call a
 * PlayerApi endpoint built by PlayerEndpoints, map the body to domain models, then clear fallback
 * and error state through markOnlineSuccess. A missing URL, a non-success status or an empty body
 * each become an AuthException that ends up in a failed Result. Detail, search and likes reads
 * merge local cache data into fresh tracks and write them to OfflineLibraryStore, which
 * fallbackToOffline reads when a request fails. Every try block rethrows CancellationException
 * first, so coroutine cancellation is never turned into a Result.
 */
package cy.hexor.furumi.data.repository

import cy.hexor.furumi.data.local.AuthSessionStorage
import cy.hexor.furumi.data.local.ConnectedDeviceStorage
import cy.hexor.furumi.data.local.OfflineDownloadJobScheduler
import cy.hexor.furumi.data.local.OfflineDownloadQueueStore
import cy.hexor.furumi.data.local.OfflineLibraryStore
import cy.hexor.furumi.data.local.OfflineMediaStore
import cy.hexor.furumi.data.local.OfflineSettingsStorage
import cy.hexor.furumi.data.remote.AppClientInfo
import cy.hexor.furumi.data.remote.AuthApiErrorParser
import cy.hexor.furumi.data.remote.PlayerEndpoints
import cy.hexor.furumi.data.remote.api.PlayerApi
import cy.hexor.furumi.data.remote.model.AddPlaylistTracksRequest
import cy.hexor.furumi.data.remote.model.ConnectedCommandPayloadBody
import cy.hexor.furumi.data.remote.model.CreatePlaylistRequest
import cy.hexor.furumi.data.remote.model.DeviceActiveRequest
import cy.hexor.furumi.data.remote.model.DeviceCommandRequest
import cy.hexor.furumi.data.remote.model.DevicePollRequest
import cy.hexor.furumi.data.remote.model.JamCreateRequest
import cy.hexor.furumi.data.remote.model.JamInviteRequest
import cy.hexor.furumi.data.remote.model.JamJoinRequest
import cy.hexor.furumi.data.remote.model.RecordHistoryRequest
import cy.hexor.furumi.data.remote.model.TracksByIdsRequest
import cy.hexor.furumi.data.remote.model.toBody
import cy.hexor.furumi.data.remote.model.toCommandPayloadBody
import cy.hexor.furumi.data.remote.model.toDomain
import cy.hexor.furumi.data.remote.model.toTrackItemResponse
import cy.hexor.furumi.data.remote.model.withAbsoluteUrls
import cy.hexor.furumi.data.remote.model.withOfflineManifest
import cy.hexor.furumi.domain.model.ArtistDetail
import cy.hexor.furumi.domain.model.ArtistPage
import cy.hexor.furumi.domain.model.AuthException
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
import cy.hexor.furumi.domain.repository.PlayerRepository

import java.util.concurrent.CancellationException

import javax.inject.Inject

import kotlinx.coroutines.flow.StateFlow

// PlayerRepositoryImpl serves player data from the server API, falling back to the offline library.
class PlayerRepositoryImpl @Inject constructor(
    private val playerApi: PlayerApi,
    private val sessionStorage: AuthSessionStorage,
    private val connectedDeviceStorage: ConnectedDeviceStorage,
    private val offlineSettingsStorage: OfflineSettingsStorage,
    private val offlineLibraryStore: OfflineLibraryStore,
    private val offlineMediaStore: OfflineMediaStore,
    private val offlineDownloadQueueStore: OfflineDownloadQueueStore,
    private val offlineDownloadJobScheduler: OfflineDownloadJobScheduler,
    private val appClientInfo: AppClientInfo,
    private val playerEndpoints: PlayerEndpoints,
    private val errorParser: AuthApiErrorParser
) : PlayerRepository {
    /**
     * This is the settings storage's own flow, so each setter called below (syncing, last error,
     * network fallback, offline mode) is seen by collectors without this class holding a copy.
     */
    override val offlineState: StateFlow<OfflineState> = offlineSettingsStorage.state

    /**
     * This is the queue store's own flow; the refresh in init and the enqueue calls in the
     * download methods are what change it from here.
     */
    override val offlineDownloadQueueState: StateFlow<OfflineDownloadQueueState> = offlineDownloadQueueStore.state

    /**
     * Runs once per instance when it is constructed, so these two store calls happen before any
     * repository method can be used.
     */
    init {
        // Publish storage stats and refresh the download queue on start.
        offlineMediaStore.publishStorageStats()
        offlineDownloadQueueStore.refresh()
    }

    /**
     * The network-fallback flag is only set by this class after a failed online request. Turning
     * offline mode off clears that flag as well, while turning it on leaves the flag unchanged.
     */
    override fun setOfflineModeEnabled(enabled: Boolean) {
        offlineSettingsStorage.setOfflineModeEnabled(enabled)
        if (!enabled) {
            offlineSettingsStorage.setNetworkFallback(false)
        }
    }

    /**
     * Only stores the preference. recordListeningHistory calls cacheTrackAfterListening on every
     * path, so any gating on this setting happens inside the media store.
     */
    override fun setSaveListenedTracksEnabled(enabled: Boolean) {
        offlineSettingsStorage.setSaveListenedTracksEnabled(enabled)
    }

    /**
     * Passed through unchanged; no check on the value is made here, so zero or a negative limit
     * reaches storage as given.
     */
    override fun setOfflineStorageLimit(limitBytes: Long) {
        offlineSettingsStorage.setStorageLimitBytes(limitBytes)
    }

    /**
     * Unlike the sync and download methods, a failure here is returned without being written to
     * lastError.
     */
    override suspend fun clearOfflineCache(): Result<Unit> {
        return try {
            offlineMediaStore.clearCachedMedia()
            Result.success(Unit)
        } catch (error: CancellationException) {
            // Cancellation is rethrown rather than wrapped.
            throw error
        } catch (error: Exception) {
            // Any non-cancellation exception from clearing media becomes a failed Result; nothing
            // is retried.
            Result.failure(error)
        }
    }

    /**
     * Pulls the manifest, stores its tracks, playlists and likes, fetches full track data in
     * batches, merges the manifest's offline fields into it, then prunes media and records the
     * sync time.
     */
    override suspend fun syncOfflineLibrary(): Result<OfflineSyncSummary> {
        // Set before the try so that the finally block below always resets it, including on
        // cancellation and on a missing base URL.
        offlineSettingsStorage.setSyncing(true)
        return try {
            val baseUrl = sessionStorage.getBaseUrl() ?: throw AuthException("Server URL is missing")
            val manifestResponse = playerApi.offlineManifest(playerEndpoints.offlineManifest(baseUrl))
            if (!manifestResponse.isSuccessful) {
                throw AuthException(errorParser.messageFrom(manifestResponse))
            }
            val manifest = manifestResponse.body() ?: throw AuthException("Offline manifest response is empty")

            // URLs are made absolute before keying by id and before storing, so the map used in
            // the merge below holds the same objects that were persisted. If two manifest entries
            // share an id, associateBy keeps the last one.
            val manifestTracks = manifest.tracks.map { it.withAbsoluteUrls(baseUrl) }
            val manifestTracksById = manifestTracks.associateBy { it.id }
            // These three writes happen before any tracks-by-ids request. If a later chunk fails,
            // they stay stored while the full track data is not written.
            offlineLibraryStore.upsertManifestTracks(manifestTracks)
            offlineLibraryStore.replacePlaylists(manifest.playlists)
            offlineLibraryStore.replaceLikedTrackIds(manifest.likedTrackIds.toSet())

            // Fetch full track metadata for all manifest tracks in chunks.
            val tracks = buildList {
                // The ids go out in batches of TRACKS_BY_IDS_CHUNK_SIZE in manifest order. For
                // example, 1,203 manifest tracks make three requests of 500, 500 and 203 ids, and
                // an empty manifest makes none.
                manifestTracks.map { it.id }
                    .chunked(TRACKS_BY_IDS_CHUNK_SIZE)
                    .forEach { ids ->
                        val response = playerApi.tracksByIds(
                            url = playerEndpoints.tracksByIds(baseUrl),
                            body = TracksByIdsRequest(ids = ids)
                        )
                        // One failed chunk throws out of the whole buildList. Tracks gathered from
                        // earlier chunks are dropped, because upsertTracks only runs after the
                        // loop.
                        if (!response.isSuccessful) {
                            throw AuthException(errorParser.messageFrom(response))
                        }
                        // A null body counts as an empty list, so that chunk adds nothing and
                        // raises no error.
                        response.body()
                            .orEmpty()
                            .mapTo(this) { item ->
                                val track = item.toDomain(baseUrl)
                                // Apply the manifest's offline data when the manifest lists this track.
                                val manifestTrack = manifestTracksById[track.id]
                                // A returned track whose id is not in the manifest is kept without
                                // offline manifest data.
                                manifestTrack?.let { track.withOfflineManifest(it) } ?: track
                            }
                    }
            }
            // Stored only once every chunk has succeeded, and after the manifest tracks were
            // upserted, so these fuller records are written last.
            offlineLibraryStore.upsertTracks(tracks)

            // Pruning runs only after both track upserts have finished, and stats are republished
            // after it.
            offlineMediaStore.pruneStaleMedia()
            offlineMediaStore.publishStorageStats()
            // The same timestamp is stored and returned, so the summary matches the persisted
            // last-synced value.
            val syncedAt = System.currentTimeMillis()
            offlineSettingsStorage.setLastSyncedAt(syncedAt)
            // A finished sync clears the fallback flag but leaves lastError as it is; only
            // markOnlineSuccess clears that.
            offlineSettingsStorage.setNetworkFallback(false)
            // trackCount is the manifest's count, not the number of tracks tracksByIds returned.
            Result.success(
                OfflineSyncSummary(
                    trackCount = manifestTracks.size,
                    playlistCount = manifest.playlists.size,
                    syncedAtMs = syncedAt
                )
            )
        } catch (error: CancellationException) {
            throw error
        } catch (error: Exception) {
            // The message goes into settings state for display, and the same exception is returned
            // to the caller.
            offlineSettingsStorage.setLastError(error.message ?: "Unable to sync offline library")
            Result.failure(error)
        } finally {
            // Runs after either the success or the failure path, so syncing never stays true once
            // this call ends.
            offlineSettingsStorage.setSyncing(false)
        }
    }

    /**
     * Validate, enqueue, schedule, in that order. If validation throws, nothing is queued or
     * scheduled. If enqueueing throws, no job is scheduled.
     */
    override suspend fun downloadTrackForOffline(track: TrackCard): Result<TrackCard> {
        return try {
            // The size check receives a one-element list, so the same validation applies as for a
            // batch of one.
            offlineMediaStore.validateManualDownloadSize(listOf(track))
            offlineDownloadQueueStore.enqueueDownloads(listOf(track))
            // The estimate counts only uncached audio. For example, a track with isAudioCached
            // true gives 0 bytes, and one with a null audioSizeBytes also gives 0.
            offlineDownloadJobScheduler.schedule(estimatedDownloadBytes(listOf(track)))
            // Success means the track was queued, not downloaded; the returned card is the input
            // unchanged.
            Result.success(track)
        } catch (error: CancellationException) {
            throw error
        } catch (error: Exception) {
            offlineSettingsStorage.setLastError(error.message ?: "Unable to download track")
            Result.failure(error)
        }
    }

    override suspend fun downloadTracksForOffline(tracks: List<TrackCard>): Result<List<TrackCard>> {
        return try {
            // Duplicates by id are dropped before validation so a track is neither counted twice
            // in the size check nor queued twice. For example, [A, B, A] becomes [A, B], keeping
            // the first occurrence.
            val uniqueTracks = tracks.distinctBy { it.id }
            // Validate the selected batch before queueing work.
            offlineMediaStore.validateManualDownloadSize(uniqueTracks)
            offlineDownloadQueueStore.enqueueDownloads(uniqueTracks)
            // The estimate is taken over the deduplicated list. Tracks of 4,000,000 and 6,000,000
            // bytes plus one already cached give 10,000,000.
            offlineDownloadJobScheduler.schedule(estimatedDownloadBytes(uniqueTracks))
            // The caller gets the deduplicated list back, which may be shorter than the input.
            Result.success(uniqueTracks)
        } catch (error: CancellationException) {
            throw error
        } catch (error: Exception) {
            offlineSettingsStorage.setLastError(error.message ?: "Unable to download tracks")
            Result.failure(error)
        }
    }

    /**
     * In offline mode the store is queried with page and limit only; the mine flag is not passed
     * to it.
     */
    override suspend fun getArtists(page: Int, limit: Int, mine: Boolean): Result<ArtistPage> {
        if (isOfflineModeEnabled()) {
            // Offline mode returns the local page directly with no network attempt, and the
            // fallback flag is not touched.
            return Result.success(offlineLibraryStore.getArtists(page, limit))
        }
        return try {
            val baseUrl = sessionStorage.getBaseUrl() ?: throw AuthException("Server URL is missing")
            val url = playerEndpoints.artists(baseUrl)
            val response = playerApi.artists(
                url = url,
                page = page,
                limit = limit,
                mine = mine
            )
            if (!response.isSuccessful) {
                throw AuthException(errorParser.messageFrom(response))
            }

            val body = response.body() ?: throw AuthException("Artists response is empty")
            // Called only once a non-empty body has been received, so state is cleared only on a
            // usable response.
            markOnlineSuccess()
            // The base URL is passed to the mapper, unlike getPlaylists and getListeningHistory,
            // whose mappers take no URL.
            Result.success(body.toDomain(baseUrl))
        } catch (error: CancellationException) {
            throw error
        } catch (error: Exception) {
            // Any failure, including a missing base URL, first tries the local store. A page from
            // the store is returned as success with the fallback flag set, while a null or a
            // throwing store gives back the original network error.
            fallbackToOffline(error) {
                offlineLibraryStore.getArtists(page, limit)
            }
        }
    }

    /**
     * Offline reads strip stream URLs of uncached tracks, and online reads merge local cache data
     * into the fresh result.
     */
    override suspend fun getArtistDetail(artistId: Long): Result<ArtistDetail> {
        if (isOfflineModeEnabled()) {
            // A missing local artist becomes a failed Result with its own message, not an empty
            // detail.
            return offlineLibraryStore.getArtistDetail(artistId)
                ?.let { Result.success(it.withOnlyCachedPlayback()) }
                ?: offlineUnavailable("Artist is not available offline")
        }
        return try {
            val baseUrl = sessionStorage.getBaseUrl() ?: throw AuthException("Server URL is missing")
            val url = playerEndpoints.artistDetail(baseUrl, artistId)
            val response = playerApi.artistDetail(url)
            if (!response.isSuccessful) {
                throw AuthException(errorParser.messageFrom(response))
            }
            val body = response.body() ?: throw AuthException("Artist response is empty")
            // Cache data is merged before storing, so the upsert below records tracks that already
            // carry local paths and cache flags.
            val detail = body.toDomain(baseUrl).withCachedMedia()
            // Both track lists are written so that a later offline or fallback read of this artist
            // can find them. Tracks appearing in both lists are upserted twice.
            offlineLibraryStore.upsertTracks(detail.topTracks + detail.featuredTracks)
            markOnlineSuccess()
            Result.success(detail)
        } catch (error: CancellationException) {
            throw error
        } catch (error: Exception) {
            // The fallback result goes through withOnlyCachedPlayback, so a track without local
            // audio comes back with an empty stream URL.
            fallbackToOffline(error) {
                offlineLibraryStore.getArtistDetail(artistId)?.withOnlyCachedPlayback()
            }
        }
    }

    /**
     * Same online, offline and fallback path as getArtistDetail, applied to a release's track
     * list.
     */
    override suspend fun getReleaseDetail(releaseId: Long): Result<ReleaseDetail> {
        if (isOfflineModeEnabled()) {
            return offlineLibraryStore.getReleaseDetail(releaseId)
                ?.let { Result.success(it.withOnlyCachedPlayback()) }
                ?: offlineUnavailable("Release is not available offline")
        }
        return try {
            val baseUrl = sessionStorage.getBaseUrl() ?: throw AuthException("Server URL is missing")
            val url = playerEndpoints.releaseDetail(baseUrl, releaseId)
            val response = playerApi.releaseDetail(url)
            if (!response.isSuccessful) {
                throw AuthException(errorParser.messageFrom(response))
            }
            val body = response.body() ?: throw AuthException("Release response is empty")
            val detail = body.toDomain(baseUrl).withCachedMedia()
            // Only the release's tracks are written here; the release detail itself is read back
            // from the store in offline mode.
            offlineLibraryStore.upsertTracks(detail.tracks)
            markOnlineSuccess()
            Result.success(detail)
        } catch (error: CancellationException) {
            throw error
        } catch (error: Exception) {
            fallbackToOffline(error) {
                offlineLibraryStore.getReleaseDetail(releaseId)?.withOnlyCachedPlayback()
            }
        }
    }

    /**
     * In offline mode the local search result is always a success, possibly empty, with uncached
     * streams blanked.
     */
    override suspend fun search(query: String, limit: Int): Result<SearchResults> {
        if (isOfflineModeEnabled()) {
            return Result.success(offlineLibraryStore.search(query, limit).withOnlyCachedPlayback())
        }
        return try {
            val baseUrl = sessionStorage.getBaseUrl() ?: throw AuthException("Server URL is missing")
            val url = playerEndpoints.search(baseUrl)
            val response = playerApi.search(url = url, query = query, limit = limit)
            if (!response.isSuccessful) {
                throw AuthException(errorParser.messageFrom(response))
            }
            val body = response.body() ?: throw AuthException("Search response is empty")
            // Search tracks are merged with local cache data and then stored, so results seen
            // online can be served again later.
            val results = body.toDomain(baseUrl).withCachedMedia()
            offlineLibraryStore.upsertTracks(results.tracks)
            markOnlineSuccess()
            Result.success(results)
        } catch (error: CancellationException) {
            throw error
        } catch (error: Exception) {
            // A local search that finds nothing is still a non-null value, so it counts as a
            // fallback hit and sets the fallback flag.
            fallbackToOffline(error) {
                offlineLibraryStore.search(query, limit).withOnlyCachedPlayback()
            }
        }
    }

    /**
     * There is no local copy of history, so offline mode always fails and network errors are
     * returned without fallback.
     */
    override suspend fun getListeningHistory(page: Int, limit: Int): Result<ListeningHistoryPage> {
        if (isOfflineModeEnabled()) {
            return offlineUnavailable("Listening history is not available offline")
        }
        return try {
            val baseUrl = sessionStorage.getBaseUrl() ?: throw AuthException("Server URL is missing")
            val url = playerEndpoints.history(baseUrl)
            val response = playerApi.history(url = url, page = page, limit = limit)
            if (!response.isSuccessful) {
                throw AuthException(errorParser.messageFrom(response))
            }

            val body = response.body() ?: throw AuthException("Listening history response is empty")
            markOnlineSuccess()
            Result.success(body.toDomain())
        } catch (error: CancellationException) {
            throw error
        } catch (error: Exception) {
            // Failures here do not set the fallback flag or lastError.
            Result.failure(error)
        }
    }

    /**
     * The server decides the new like state. The local liked set is then updated to match that
     * answer, rather than flipped locally.
     */
    override suspend fun toggleLike(trackId: Long): Result<Boolean> {
        if (isOfflineModeEnabled()) {
            return offlineUnavailable("Likes cannot be changed offline")
        }
        return try {
            val baseUrl = sessionStorage.getBaseUrl() ?: throw AuthException("Server URL is missing")
            val url = playerEndpoints.likesToggle(baseUrl, trackId)
            val response = playerApi.toggleLike(url)
            if (!response.isSuccessful) {
                throw AuthException(errorParser.messageFrom(response))
            }
            val body = response.body() ?: throw AuthException("Like toggle response is empty")
            // This is a read-modify-write on the stored set. For example, with {1, 2} stored,
            // toggling 3 with liked true stores {1, 2, 3}, and toggling 2 with liked false stores
            // {1}.
            val likedTrackIds = offlineLibraryStore.getLikedTrackIds()
            offlineLibraryStore.replaceLikedTrackIds(
                if (body.liked) likedTrackIds + trackId else likedTrackIds - trackId
            )
            markOnlineSuccess()
            Result.success(body.liked)
        } catch (error: CancellationException) {
            throw error
        } catch (error: Exception) {
            Result.failure(error)
        }
    }

    /**
     * Online results replace the whole local set, and offline mode or a failed request reads that
     * set back.
     */
    override suspend fun getLikedTrackIds(): Result<Set<Long>> {
        if (isOfflineModeEnabled()) {
            return Result.success(offlineLibraryStore.getLikedTrackIds())
        }
        return try {
            val baseUrl = sessionStorage.getBaseUrl() ?: throw AuthException("Server URL is missing")
            val url = playerEndpoints.likes(baseUrl)
            val response = playerApi.likes(url)
            if (!response.isSuccessful) {
                throw AuthException(errorParser.messageFrom(response))
            }
            val body = response.body() ?: throw AuthException("Likes response is empty")
            // Converting to a set collapses any repeated ids the server sent.
            val likedTrackIds = body.trackIds.toSet()
            offlineLibraryStore.replaceLikedTrackIds(likedTrackIds)
            markOnlineSuccess()
            Result.success(likedTrackIds)
        } catch (error: CancellationException) {
            throw error
        } catch (error: Exception) {
            fallbackToOffline(error) {
                offlineLibraryStore.getLikedTrackIds()
            }
        }
    }

    /**
     * Every path tries to cache the listened track, but only the online path reports the play to
     * the server.
     */
    override suspend fun recordListeningHistory(
        trackId: Long,
        startedAt: Long,
        durationListened: Int,
        completed: Boolean
    ): Result<Unit> {
        if (isOfflineModeEnabled()) {
            return try {
                // In offline mode the server is never told about the play; only local caching
                // happens, and its failure is returned.
                offlineMediaStore.cacheTrackAfterListening(trackId)
                Result.success(Unit)
            } catch (error: CancellationException) {
                throw error
            } catch (error: Exception) {
                Result.failure(error)
            }
        }
        return try {
            val baseUrl = sessionStorage.getBaseUrl() ?: throw AuthException("Server URL is missing")
            val url = playerEndpoints.recordHistory(baseUrl)
            val response = playerApi.recordHistory(
                url = url,
                body = RecordHistoryRequest(
                    trackId = trackId,
                    startedAt = startedAt,
                    durationListened = durationListened,
                    completed = completed
                )
            )
            if (!response.isSuccessful) {
                throw AuthException(errorParser.messageFrom(response))
            }
            // Caching happens only after the server accepted the record. If caching throws here,
            // the catch below tries it once more and then returns that error with the fallback
            // flag set.
            offlineMediaStore.cacheTrackAfterListening(trackId)
            markOnlineSuccess()
            Result.success(Unit)
        } catch (error: CancellationException) {
            throw error
        } catch (error: Exception) {
            // The cache attempt is made even when the request failed, and its own failure is
            // ignored so that the original error is the one returned.
            runCatching { offlineMediaStore.cacheTrackAfterListening(trackId) }
            // The fallback flag is set even though no cached data is returned to the caller here.
            offlineSettingsStorage.setNetworkFallback(true, error.message)
            Result.failure(error)
        }
    }

    /**
     * The online result is not written to the store; offline reads get the playlists stored by
     * syncOfflineLibrary.
     */
    override suspend fun getPlaylists(): Result<List<PlaylistCard>> {
        if (isOfflineModeEnabled()) {
            return Result.success(offlineLibraryStore.getPlaylists())
        }
        return try {
            val baseUrl = sessionStorage.getBaseUrl() ?: throw AuthException("Server URL is missing")
            val url = playerEndpoints.playlists(baseUrl)
            val response = playerApi.playlists(url)
            if (!response.isSuccessful) {
                throw AuthException(errorParser.messageFrom(response))
            }
            val body = response.body() ?: throw AuthException("Playlists response is empty")
            markOnlineSuccess()
            Result.success(body.toDomain())
        } catch (error: CancellationException) {
            throw error
        } catch (error: Exception) {
            fallbackToOffline(error) {
                offlineLibraryStore.getPlaylists()
            }
        }
    }

    /**
     * The same offline, online and fallback path as the other detail reads, with the whole detail
     * stored on success.
     */
    override suspend fun getPlaylistDetail(playlistId: Long): Result<PlaylistDetail> {
        if (isOfflineModeEnabled()) {
            return offlineLibraryStore.getPlaylistDetail(playlistId)
                ?.let { Result.success(it.withOnlyCachedPlayback()) }
                ?: offlineUnavailable("Playlist is not available offline")
        }
        return try {
            val baseUrl = sessionStorage.getBaseUrl() ?: throw AuthException("Server URL is missing")
            val url = playerEndpoints.playlistDetail(baseUrl, playlistId)
            val response = playerApi.playlistDetail(url)
            if (!response.isSuccessful) {
                throw AuthException(errorParser.messageFrom(response))
            }
            val body = response.body() ?: throw AuthException("Playlist response is empty")
            val detail = body.toDomain(baseUrl).withCachedMedia()
            // The detail is stored after cache data has been merged into its tracks, so the
            // offline copy carries the same local paths.
            offlineLibraryStore.upsertPlaylistDetail(detail)
            markOnlineSuccess()
            Result.success(detail)
        } catch (error: CancellationException) {
            throw error
        } catch (error: Exception) {
            fallbackToOffline(error) {
                offlineLibraryStore.getPlaylistDetail(playlistId)?.withOnlyCachedPlayback()
            }
        }
    }

    /**
     * Online only, and the created playlist is not added to the local store, so it appears offline
     * only after a later sync.
     */
    override suspend fun createPlaylist(title: String): Result<PlaylistCard> {
        if (isOfflineModeEnabled()) {
            return offlineUnavailable("Playlists cannot be created offline")
        }
        return try {
            val baseUrl = sessionStorage.getBaseUrl() ?: throw AuthException("Server URL is missing")
            val url = playerEndpoints.playlists(baseUrl)
            val response = playerApi.createPlaylist(url, CreatePlaylistRequest(title = title))
            if (!response.isSuccessful) {
                throw AuthException(errorParser.messageFrom(response))
            }

            val body = response.body() ?: throw AuthException("Create playlist response is empty")
            markOnlineSuccess()
            Result.success(body.toDomain())
        } catch (error: CancellationException) {
            throw error
        } catch (error: Exception) {
            Result.failure(error)
        }
    }

    override suspend fun deletePlaylist(playlistId: Long): Result<Unit> {
        if (isOfflineModeEnabled()) {
            return offlineUnavailable("Playlists cannot be deleted offline")
        }
        return try {
            val baseUrl = sessionStorage.getBaseUrl() ?: throw AuthException("Server URL is missing")
            // Deletion uses the detail URL of the playlist with the delete call; the local
            // playlist store is not changed.
            val url = playerEndpoints.playlistDetail(baseUrl, playlistId)
            val response = playerApi.deletePlaylist(url)
            if (!response.isSuccessful) {
                throw AuthException(errorParser.messageFrom(response))
            }

            markOnlineSuccess()
            Result.success(Unit)
        } catch (error: CancellationException) {
            throw error
        } catch (error: Exception) {
            Result.failure(error)
        }
    }

    /**
     * Track ids are sent exactly as given, with no deduplication, and the local playlist copy is
     * left unchanged.
     */
    override suspend fun addTracksToPlaylist(playlistId: Long, trackIds: List<Long>): Result<Unit> {
        if (isOfflineModeEnabled()) {
            return offlineUnavailable("Playlists cannot be changed offline")
        }
        return try {
            val baseUrl = sessionStorage.getBaseUrl() ?: throw AuthException("Server URL is missing")
            val url = playerEndpoints.addPlaylistTracks(baseUrl, playlistId)
            val response = playerApi.addTracksToPlaylist(
                url = url,
                body = AddPlaylistTracksRequest(trackIds = trackIds)
            )
            if (!response.isSuccessful) {
                throw AuthException(errorParser.messageFrom(response))
            }

            markOnlineSuccess()
            Result.success(Unit)
        } catch (error: CancellationException) {
            throw error
        } catch (error: Exception) {
            Result.failure(error)
        }
    }

    /**
     * No request is made: the link is built from the stored base URL, yet markOnlineSuccess still
     * clears fallback and error state.
     */
    override suspend fun shareTrack(trackId: Long, title: String): Result<String> {
        if (isOfflineModeEnabled()) {
            return offlineUnavailable("Tracks cannot be shared offline")
        }
        return try {
            val baseUrl = sessionStorage.getBaseUrl() ?: throw AuthException("Server URL is missing")
            markOnlineSuccess()
            Result.success(playerEndpoints.shareTrack(baseUrl, trackId))
        } catch (error: CancellationException) {
            throw error
        } catch (error: Exception) {
            Result.failure(error)
        }
    }

    /**
     * Sends this device's id, user agent, current jam and playback state, and receives the device
     * state together with any pending commands.
     */
    override suspend fun pollConnectedDevice(
        playbackState: ConnectedPlaybackState?,
        currentJamId: String?
    ): Result<Pair<ConnectedDevicesState, List<ConnectedCommand>>> {
        if (isOfflineModeEnabled()) {
            return offlineUnavailable("Connected devices are unavailable offline")
        }
        return try {
            val baseUrl = sessionStorage.getBaseUrl() ?: throw AuthException("Server URL is missing")
            // A null playbackState leaves the body field null; the device id comes from
            // connectedDeviceStorage, the same source the jam and active-device calls use.
            val response = playerApi.pollDevice(
                url = playerEndpoints.devicesPoll(baseUrl),
                body = DevicePollRequest(
                    deviceId = connectedDeviceStorage.getOrCreateDeviceId(),
                    userAgent = appClientInfo.userAgent,
                    currentJamId = currentJamId,
                    playbackState = playbackState?.toBody()
                )
            )
            if (!response.isSuccessful) {
                throw AuthException(errorParser.messageFrom(response))
            }
            val body = response.body() ?: throw AuthException("Device poll response is empty")
            markOnlineSuccess()
            // Both halves of the pair are mapped with the same base URL.
            Result.success(body.toDomain(baseUrl) to body.commands.map { it.toDomain(baseUrl) })
        } catch (error: CancellationException) {
            throw error
        } catch (error: Exception) {
            Result.failure(error)
        }
    }

    /**
     * deviceId is the target that should become active, while sourceDeviceId is this device's
     * stored id.
     */
    override suspend fun setActiveDevice(deviceId: String): Result<ConnectedDevicesState> {
        if (isOfflineModeEnabled()) {
            return offlineUnavailable("Connected devices are unavailable offline")
        }
        return try {
            val baseUrl = sessionStorage.getBaseUrl() ?: throw AuthException("Server URL is missing")
            val response = playerApi.setActiveDevice(
                url = playerEndpoints.devicesActive(baseUrl),
                body = DeviceActiveRequest(
                    deviceId = deviceId,
                    sourceDeviceId = connectedDeviceStorage.getOrCreateDeviceId()
                )
            )
            if (!response.isSuccessful) {
                throw AuthException(errorParser.messageFrom(response))
            }
            val body = response.body() ?: throw AuthException("Active device response is empty")
            markOnlineSuccess()
            Result.success(body.toDomain(baseUrl))
        } catch (error: CancellationException) {
            throw error
        } catch (error: Exception) {
            Result.failure(error)
        }
    }

    /**
     * Builds one command payload and sends it to the server, optionally aimed at a target device
     * or a jam.
     */
    override suspend fun sendConnectedDeviceCommand(
        targetDeviceId: String?,
        jamId: String?,
        command: String,
        payload: ConnectedPlaybackState?,
        tracks: List<TrackCard>,
        index: Int?,
        time: Double?,
        volume: Double?,
        shuffle: Boolean?,
        repeatMode: String?,
        fromIndex: Int?,
        toIndex: Int?
    ): Result<Unit> {
        if (isOfflineModeEnabled()) {
            return offlineUnavailable("Connected devices are unavailable offline")
        }
        return try {
            val baseUrl = sessionStorage.getBaseUrl() ?: throw AuthException("Server URL is missing")
            // When payload is non-null, its converted body is sent and tracks, index, time,
            // volume, shuffle, repeatMode, fromIndex and toIndex are all ignored. Otherwise those
            // arguments fill the body field by field.
            val commandPayload = payload?.toCommandPayloadBody() ?: ConnectedCommandPayloadBody(
                queue = tracks.takeIf { it.isNotEmpty() }?.map { it.toTrackItemResponse() },
                queueIndex = index,
                shuffle = shuffle,
                repeatMode = repeatMode,
                volume = volume,
                positionSeconds = time,
                fromIndex = fromIndex,
                toIndex = toIndex
            )
            val response = playerApi.sendDeviceCommand(
                url = playerEndpoints.devicesCommand(baseUrl),
                body = DeviceCommandRequest(
                    targetDeviceId = targetDeviceId,
                    jamId = jamId,
                    command = command,
                    payload = commandPayload
                )
            )
            if (!response.isSuccessful) {
                throw AuthException(errorParser.messageFrom(response))
            }
            markOnlineSuccess()
            Result.success(Unit)
        } catch (error: CancellationException) {
            throw error
        } catch (error: Exception) {
            Result.failure(error)
        }
    }

    /**
     * This device's stored id is sent as the host of the new jam.
     */
    override suspend fun createJam(): Result<ConnectedDevicesState> {
        if (isOfflineModeEnabled()) {
            return offlineUnavailable("Jam is unavailable offline")
        }
        return try {
            val baseUrl = sessionStorage.getBaseUrl() ?: throw AuthException("Server URL is missing")
            val response = playerApi.createJam(
                url = playerEndpoints.jams(baseUrl),
                body = JamCreateRequest(hostDeviceId = connectedDeviceStorage.getOrCreateDeviceId())
            )
            if (!response.isSuccessful) {
                throw AuthException(errorParser.messageFrom(response))
            }
            val body = response.body() ?: throw AuthException("Jam response is empty")
            markOnlineSuccess()
            Result.success(body.toDomain(baseUrl))
        } catch (error: CancellationException) {
            throw error
        } catch (error: Exception) {
            Result.failure(error)
        }
    }

    /**
     * Joining sends the jam id with this device's stored id, and the returned state is mapped with
     * the base URL.
     */
    override suspend fun joinJam(jamId: String): Result<ConnectedDevicesState> {
        if (isOfflineModeEnabled()) {
            return offlineUnavailable("Jam is unavailable offline")
        }
        return try {
            val baseUrl = sessionStorage.getBaseUrl() ?: throw AuthException("Server URL is missing")
            val response = playerApi.joinJam(
                url = playerEndpoints.jamsJoin(baseUrl),
                body = JamJoinRequest(
                    jamId = jamId,
                    deviceId = connectedDeviceStorage.getOrCreateDeviceId()
                )
            )
            if (!response.isSuccessful) {
                throw AuthException(errorParser.messageFrom(response))
            }
            val body = response.body() ?: throw AuthException("Jam response is empty")
            markOnlineSuccess()
            Result.success(body.toDomain(baseUrl))
        } catch (error: CancellationException) {
            throw error
        } catch (error: Exception) {
            Result.failure(error)
        }
    }

    /**
     * Leaving uses the same request type as joining and differs only in the endpoint called.
     */
    override suspend fun leaveJam(jamId: String): Result<ConnectedDevicesState> {
        if (isOfflineModeEnabled()) {
            return offlineUnavailable("Jam is unavailable offline")
        }
        return try {
            val baseUrl = sessionStorage.getBaseUrl() ?: throw AuthException("Server URL is missing")
            val response = playerApi.leaveJam(
                url = playerEndpoints.jamsLeave(baseUrl),
                body = JamJoinRequest(
                    jamId = jamId,
                    deviceId = connectedDeviceStorage.getOrCreateDeviceId()
                )
            )
            if (!response.isSuccessful) {
                throw AuthException(errorParser.messageFrom(response))
            }
            val body = response.body() ?: throw AuthException("Jam response is empty")
            markOnlineSuccess()
            Result.success(body.toDomain(baseUrl))
        } catch (error: CancellationException) {
            throw error
        } catch (error: Exception) {
            Result.failure(error)
        }
    }

    /**
     * Users are mapped without the base URL, unlike the jam state responses.
     */
    override suspend fun searchJamUsers(query: String, limit: Int): Result<List<ConnectedJamUser>> {
        if (isOfflineModeEnabled()) {
            return offlineUnavailable("Jam is unavailable offline")
        }
        return try {
            val baseUrl = sessionStorage.getBaseUrl() ?: throw AuthException("Server URL is missing")
            val response = playerApi.searchJamUsers(
                url = playerEndpoints.jamsUsers(baseUrl),
                query = query,
                limit = limit
            )
            if (!response.isSuccessful) {
                throw AuthException(errorParser.messageFrom(response))
            }
            val body = response.body() ?: throw AuthException("Jam users response is empty")
            markOnlineSuccess()
            Result.success(body.map { it.toDomain() })
        } catch (error: CancellationException) {
            throw error
        } catch (error: Exception) {
            Result.failure(error)
        }
    }

    /**
     * The invitee ids are sent as given together with this device's stored id.
     */
    override suspend fun inviteToJam(jamId: String, inviteeUserIds: List<Long>): Result<ConnectedDevicesState> {
        if (isOfflineModeEnabled()) {
            return offlineUnavailable("Jam is unavailable offline")
        }
        return try {
            val baseUrl = sessionStorage.getBaseUrl() ?: throw AuthException("Server URL is missing")
            val response = playerApi.inviteToJam(
                url = playerEndpoints.jamsInvite(baseUrl),
                body = JamInviteRequest(
                    jamId = jamId,
                    deviceId = connectedDeviceStorage.getOrCreateDeviceId(),
                    userIds = inviteeUserIds
                )
            )
            if (!response.isSuccessful) {
                throw AuthException(errorParser.messageFrom(response))
            }
            val body = response.body() ?: throw AuthException("Jam response is empty")
            markOnlineSuccess()
            Result.success(body.toDomain(baseUrl))
        } catch (error: CancellationException) {
            throw error
        } catch (error: Exception) {
            Result.failure(error)
        }
    }

    /**
     * Reads the flow's current value at call time; each public method checks it once, at its
     * start.
     */
    private fun isOfflineModeEnabled(): Boolean {
        return offlineSettingsStorage.state.value.settings.offlineModeEnabled
    }

    /**
     * Called only after a request succeeded with a usable body, except in shareTrack, where no
     * request is made.
     */
    private fun markOnlineSuccess() {
        // Clear fallback and error state after a successful online call.
        offlineSettingsStorage.setNetworkFallback(false)
        offlineSettingsStorage.setLastError(null)
    }

    /**
     * Shared fallback for read methods: the block is a non-suspending local store read, run only
     * after the network path failed.
     */
    private fun <T> fallbackToOffline(error: Exception, block: () -> T?): Result<T> {
        // On a cache miss or cache failure, return the original network failure.
        val cached = runCatching(block).getOrNull()
        // Null means a cache miss. Any exception from the block was already turned into null by
        // runCatching, so it is also treated as a miss.
        return if (cached == null) {
            Result.failure(error)
        } else {
            // The fallback flag carries the network error's message, and lastError is left
            // unchanged.
            offlineSettingsStorage.setNetworkFallback(true, error.message)
            Result.success(cached)
        }
    }

    /**
     * Builds the offline-mode failure without touching settings state.
     */
    private fun <T> offlineUnavailable(message: String): Result<T> {
        return Result.failure(AuthException(message))
    }

    /**
     * Merges local cache data into both track lists of a fresh artist detail.
     */
    private fun ArtistDetail.withCachedMedia(): ArtistDetail {
        return copy(
            topTracks = topTracks.map { it.withCachedMedia() },
            featuredTracks = featuredTracks.map { it.withCachedMedia() },
        )
    }

    private fun ReleaseDetail.withCachedMedia(): ReleaseDetail {
        return copy(tracks = tracks.map { it.withCachedMedia() })
    }

    private fun PlaylistDetail.withCachedMedia(): PlaylistDetail {
        return copy(tracks = tracks.map { it.withCachedMedia() })
    }

    private fun SearchResults.withCachedMedia(): SearchResults {
        return copy(tracks = tracks.map { it.withCachedMedia() })
    }

    /**
     * Looks up the stored copy of this track by id; with no stored copy, the server card is
     * returned unchanged.
     */
    private fun TrackCard.withCachedMedia(): TrackCard {
        val cached = offlineLibraryStore.getTrack(id, preferLocalMedia = true) ?: return this
        // The server's cover and stream URLs are kept unless the stored copy has a local cover or
        // cached audio. The local paths and the cached flag are always taken from the stored copy,
        // even when null or false.
        return copy(
            coverUrl = if (cached.localCoverPath != null) cached.coverUrl else coverUrl,
            streamUrl = if (cached.isAudioCached) cached.streamUrl else streamUrl,
            localAudioPath = cached.localAudioPath,
            localCoverPath = cached.localCoverPath,
            isAudioCached = cached.isAudioCached
        )
    }

    /**
     * Used on every offline and fallback detail read so that uncached tracks cannot be started
     * from a server URL.
     */
    private fun ArtistDetail.withOnlyCachedPlayback(): ArtistDetail {
        // Clears the stream URL of every track whose audio is not available locally.
        return copy(
            topTracks = topTracks.map { it.withOnlyCachedPlayback() },
            featuredTracks = featuredTracks.map { it.withOnlyCachedPlayback() }
        )
    }

    private fun ReleaseDetail.withOnlyCachedPlayback(): ReleaseDetail {
        return copy(tracks = tracks.map { it.withOnlyCachedPlayback() })
    }

    private fun PlaylistDetail.withOnlyCachedPlayback(): PlaylistDetail {
        return copy(tracks = tracks.map { it.withOnlyCachedPlayback() })
    }

    private fun SearchResults.withOnlyCachedPlayback(): SearchResults {
        return copy(tracks = tracks.map { it.withOnlyCachedPlayback() })
    }

    private fun TrackCard.withOnlyCachedPlayback(): TrackCard {
        return if (isAudioCached || streamUrl.startsWith("file://", ignoreCase = true)) this else copy(streamUrl = "")
    }

    // Sum of audio sizes of the tracks whose audio is not cached yet.
    private fun estimatedDownloadBytes(tracks: List<TrackCard>): Long =
        tracks.fold(0L) { total, track -> total + if (track.isAudioCached) 0L else track.audioSizeBytes ?: 0L }

    private companion object {
        // Maximum number of ids sent in one tracks-by-ids request.
        const val TRACKS_BY_IDS_CHUNK_SIZE = 500
    }
}
