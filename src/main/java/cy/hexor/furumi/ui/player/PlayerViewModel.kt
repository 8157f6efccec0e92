/*
 * Runs the player screens: one immutable PlayerUiState lives in a StateFlow, and every action
 * replaces it with a copy, either at once or after a viewModelScope coroutine gets a Result from a
 * repository. Playback actions go to the local PlaybackController, or out as connected-device
 * commands whenever activeRemoteDeviceId names a target. A loop polls the connected devices every
 * 750 ms; it reports local playback while this device is active, applies the returned state and
 * runs incoming commands, skipping repeated command ids. Artist, release and playlist details read
 * through in-memory caches that are dropped whenever offline library content changes. Collectors
 * bring in playback, offline and download-queue state, and share links and short messages go out
 * as one-shot events.
 */
package cy.hexor.furumi.ui.player

import android.graphics.Bitmap
import android.util.Log
import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import cy.hexor.furumi.data.remote.AppClientInfo
import cy.hexor.furumi.data.repository.MediaImageLoader
import cy.hexor.furumi.data.repository.canonicalMediaImageResource
import cy.hexor.furumi.domain.model.ArtistCard
import cy.hexor.furumi.domain.model.ArtistDetail
import cy.hexor.furumi.domain.model.ConnectedCommand
import cy.hexor.furumi.domain.model.ConnectedDevicesState
import cy.hexor.furumi.domain.model.ConnectedPlaybackState
import cy.hexor.furumi.domain.model.PlaylistCard
import cy.hexor.furumi.domain.model.PlaylistDetail
import cy.hexor.furumi.domain.model.ReleaseCard
import cy.hexor.furumi.domain.model.ReleaseDetail
import cy.hexor.furumi.domain.model.SearchResults
import cy.hexor.furumi.domain.model.TrackCard
import cy.hexor.furumi.domain.repository.AuthRepository
import cy.hexor.furumi.domain.repository.PlayerRepository
import cy.hexor.furumi.playback.AudioPlaybackState
import cy.hexor.furumi.playback.PlaybackController
import dagger.hilt.android.lifecycle.HiltViewModel
import javax.inject.Inject
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.MutableSharedFlow
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.SharedFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asSharedFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.launch

/**
 * Hilt builds this ViewModel; every coroutine it starts runs in viewModelScope, so the collectors
 * and the poll loop stop when the ViewModel is cleared.
 */
@HiltViewModel
class PlayerViewModel @Inject constructor(
    private val authRepository: AuthRepository,
    internal val playerRepository: PlayerRepository,
    private val mediaImageLoader: MediaImageLoader,
    private val playbackController: PlaybackController,
    appClientInfo: AppClientInfo
) : ViewModel() {
    /**
     * With a current session the initial state carries the user name and that session's server
     * URL; otherwise it has no user name and uses the saved server URL, or an empty string if none
     * is saved. It is internal, so other code in the module can read and replace the state.
     */
    internal val _uiState = MutableStateFlow(
        authRepository.currentSession?.let { session ->
            PlayerUiState(
                userName = session.user.name,
                serverUrl = session.serverBaseUrl,
                appVersion = appClientInfo.version
            )
        } ?: PlayerUiState(
            serverUrl = authRepository.savedServerUrl.orEmpty(),
            appVersion = appClientInfo.version
        )
    )
    /**
     * Read-only view for the UI; each write to _uiState is one emission.
     */
    val uiState: StateFlow<PlayerUiState> = _uiState.asStateFlow()

    /**
     * Holds the job last launched by refreshVisibleContentForOfflineMode, so the next call can
     * cancel it before starting another.
     */
    private var offlineModeRefreshJob: Job? = null

    /**
     * Holds the delayed refresh from scheduleOfflineDownloadRefresh; cancelling it restarts the
     * wait.
     */
    private var offlineDownloadRefreshJob: Job? = null
    /**
     * Holds the pending debounced invite search; each keystroke cancels it.
     */
    private var jamInviteSearchJob: Job? = null
    /**
     * Holds the pending or running search; a query change, retry or offline refresh cancels it.
     */
    private var searchJob: Job? = null
    /**
     * Filled by each successful detail load and by search image lookups; clearModeSensitiveCaches
     * empties it.
     */
    private val artistDetailCache = mutableMapOf<Long, ArtistDetail>()
    /**
     * Stores release details after preferred artwork has been applied, keyed by release id.
     */
    private val releaseDetailCache = mutableMapOf<Long, ReleaseDetail>()
    /**
     * Also filled by preview loads, so opening a playlist whose preview was fetched needs no
     * network call.
     */
    private val playlistDetailCache = mutableMapOf<Long, PlaylistDetail>()
    /**
     * Set on the first call to resolveStartupActiveDevice whatever the outcome, so the startup
     * check never runs twice.
     */
    private var hasResolvedStartupActiveDevice = false
    /**
     * Set when offline mode is turned off. While it is true, activeRemoteDeviceId returns null so
     * playback stays local, polls claim this device as active, and incoming commands are not run.
     * Only claimCurrentDeviceActive clears it, after a push succeeds.
     */
    internal var shouldClaimActiveDeviceOnReconnect = false
    /**
     * Value from the previous applyConnectedDevicesState call, compared with the new one to detect
     * losing the active role.
     */
    private var wasCurrentDeviceActive = false
    /**
     * Value from the previous applyConnectedDevicesState call, compared to detect starting to
     * follow a remote jam.
     */
    private var wasControllingRemoteJam = false
    /**
     * Keeps handled command ids in arrival order, so the oldest can be evicted first.
     */
    private val handledConnectedCommandIds = ArrayDeque<String>()
    /**
     * Holds the same ids as the deque for constant-time duplicate checks; the two must change
     * together.
     */
    private val handledConnectedCommandIdSet = mutableSetOf<String>()

    /**
     * There is no replay, so a link emitted while nobody collects is lost; the one-slot buffer
     * lets tryEmit succeed while a collector is busy, and a second emit before it drains fails.
     */
    private val _shareEvent = MutableSharedFlow<String>(extraBufferCapacity = 1)

    /**
     * Each shared link is delivered once to active collectors and not replayed to later ones.
     */
    val shareEvent: SharedFlow<String> = _shareEvent.asSharedFlow()

    /**
     * Same buffering as the share events: one message can wait for a busy collector, and others
     * are dropped.
     */
    private val _messageEvent = MutableSharedFlow<String>(extraBufferCapacity = 1)

    /**
     * Carries short user-facing texts such as download results and add-to-playlist errors.
     */
    val messageEvent: SharedFlow<String> = _messageEvent.asSharedFlow()

    /**
     * Each step launches its own coroutine, so none of them waits for another; the first artist
     * page, the liked ids and the first poll are all requested as soon as the ViewModel exists.
     */
    init {
        loadGlobalArtistsIfNeeded()
        observeOfflineState()
        observeOfflineDownloadQueue()
        observePlayback()
        loadLikedTrackIds()
        startConnectedDevicesPolling()
        // The controller calls this for each play it reports, with the track id, start time,
        // seconds listened and a completion flag; the values are forwarded to
        // reportListeningHistory unchanged.
        playbackController.onTrackPlayReported = { trackId, startedAt, durationSeconds, isComplete ->
            reportListeningHistory(trackId, startedAt, durationSeconds, isComplete)
        }
    }

    /**
     * Loads page 1 only when the list is empty and neither kind of load is running; a page that
     * came back empty is asked for again on the next call.
     */
    fun loadGlobalArtistsIfNeeded() {
        val state = _uiState.value
        if (state.globalArtists.isEmpty() && !state.isGlobalArtistsLoading && !state.isGlobalArtistsLoadingMore) {
            loadGlobalArtists(page = 1, append = false)
        }
    }

    /**
     * Ignores the loading flags and starts over from page 1; on success the list is replaced, not
     * appended.
     */
    fun retryGlobalArtists() {
        loadGlobalArtists(page = 1, append = false)
    }

    /**
     * Asks for the page after the last loaded one and appends it, e.g. with globalArtistsPage 2 it
     * requests page 3. Skipped when the server reported no more pages or any load is already
     * running.
     */
    fun loadMoreGlobalArtists() {
        val state = _uiState.value
        if (!state.globalArtistsHasMore || state.isGlobalArtistsLoading || state.isGlobalArtistsLoadingMore) return
        loadGlobalArtists(page = state.globalArtistsPage + 1, append = true)
    }

    /**
     * Same guard as the global list, for the user's own artists, which loadLibraryArtists requests
     * with mine set to true.
     */
    fun loadLibraryArtistsIfNeeded() {
        val state = _uiState.value
        if (state.libraryArtists.isEmpty() && !state.isLibraryArtistsLoading && !state.isLibraryArtistsLoadingMore) {
            loadLibraryArtists(page = 1, append = false)
        }
    }

    /**
     * Starts over from page 1 without checking the loading flags.
     */
    fun retryLibraryArtists() {
        loadLibraryArtists(page = 1, append = false)
    }

    /**
     * Appends the next page of the user's artists; skipped at the end of the list or while a load
     * runs.
     */
    fun loadMoreLibraryArtists() {
        val state = _uiState.value
        if (!state.libraryArtistsHasMore || state.isLibraryArtistsLoading || state.isLibraryArtistsLoadingMore) return
        loadLibraryArtists(page = state.libraryArtistsPage + 1, append = true)
    }

    /**
     * Each of the two loads applies its own guard, so calling this again while they run does
     * nothing.
     */
    fun loadLibraryIfNeeded() {
        loadPlaylistsIfNeeded()
        loadLibraryArtistsIfNeeded()
    }

    /**
     * The sanitized text is stored at once so the field shows it, while the request waits 300 ms.
     * Typing "ab" and then "abc" within that time cancels the first job during its delay, so only
     * "abc" is sent.
     */
    fun onSearchQueryChange(query: String) {
        val sanitizedQuery = query.withoutLineBreaks()
        _uiState.value = _uiState.value.copy(
            searchQuery = sanitizedQuery,
            searchError = null
        )

        // Cancelling before the blank check means clearing the field also stops a search that is
        // still waiting out its delay.
        searchJob?.cancel()

        // A blank query clears the results and the spinner at once instead of searching.
        if (sanitizedQuery.isBlank()) {
            _uiState.value = _uiState.value.copy(
                searchResults = null,
                isSearchLoading = false,
                searchError = null
            )
            return
        }

        // Debounce typing before hitting the search endpoint
        searchJob = viewModelScope.launch {
            delay(SEARCH_DEBOUNCE_MS)
            search(sanitizedQuery)
        }
    }

    /**
     * A retry skips the debounce delay; search still checks that the stored query is unchanged.
     */
    fun retrySearch() {
        val query = _uiState.value.searchQuery
        if (query.isBlank()) return
        searchJob?.cancel()
        searchJob = viewModelScope.launch { search(query) }
    }

    /**
     * On a cache hit the full detail shows at once with no spinner and no request, and the cached
     * artist replaces the tapped card as the header. On a miss the card is shown while
     * loadArtistDetail fetches.
     */
    fun openArtist(artist: ArtistCard) {
        val cachedDetail = artistDetailCache[artist.id]
        _uiState.value = _uiState.value.copy(
            selectedArtist = cachedDetail?.artist ?: artist,
            artistDetail = cachedDetail,
            isArtistDetailLoading = cachedDetail == null,
            artistDetailError = null
        )
        // The Elvis operator is used as a statement: the load runs only when the cache lookup
        // returned null.
        cachedDetail ?: loadArtistDetail(artist.id)
    }

    /**
     * Also clears any selected release, so closing the artist leaves no release detail behind.
     */
    fun closeArtistDetail() {
        _uiState.value = _uiState.value.copy(
            selectedArtist = null,
            artistDetail = null,
            isArtistDetailLoading = false,
            artistDetailError = null,
            selectedRelease = null,
            releaseDetail = null,
            isReleaseDetailLoading = false,
            releaseDetailError = null
        )
    }

    /**
     * Always refetches, even on a cache hit, and overwrites the cache entry on success; does
     * nothing when no artist is selected.
     */
    fun retryArtistDetail() {
        val artist = _uiState.value.selectedArtist ?: return
        loadArtistDetail(artist.id)
    }

    /**
     * The cached detail gets the tapped card's cover reapplied, so the artwork the user tapped
     * wins whenever the ids match.
     */
    fun openRelease(release: ReleaseCard) {
        val cachedDetail = releaseDetailCache[release.id]
            ?.let { detail -> detail.withPreferredReleaseArtwork(release) }
        _uiState.value = _uiState.value.copy(
            selectedRelease = cachedDetail?.release ?: release,
            releaseDetail = cachedDetail,
            isReleaseDetailLoading = cachedDetail == null,
            releaseDetailError = null
        )
        cachedDetail ?: loadReleaseDetail(release.id)
    }

    /**
     * Leaves the selected artist alone, so a release opened from an artist goes back to that
     * artist's detail.
     */
    fun closeReleaseDetail() {
        _uiState.value = _uiState.value.copy(
            selectedRelease = null,
            releaseDetail = null,
            isReleaseDetailLoading = false,
            releaseDetailError = null
        )
    }

    /**
     * Same flow as openArtist: a cached detail shows at once, otherwise the card is shown while
     * the detail loads.
     */
    fun openPlaylist(playlist: PlaylistCard) {
        val cachedDetail = playlistDetailCache[playlist.id]
        _uiState.value = _uiState.value.copy(
            selectedPlaylist = cachedDetail?.playlist ?: playlist,
            playlistDetail = cachedDetail,
            isPlaylistDetailLoading = cachedDetail == null,
            playlistDetailError = null
        )
        cachedDetail ?: loadPlaylistDetail(playlist.id)
    }

    /**
     * Clears only the playlist fields; artist and release selections are left as they are.
     */
    fun closePlaylistDetail() {
        _uiState.value = _uiState.value.copy(
            selectedPlaylist = null,
            playlistDetail = null,
            isPlaylistDetailLoading = false,
            playlistDetailError = null
        )
    }

    /**
     * Refetches the selected playlist, bypassing the cache; does nothing when none is selected.
     */
    fun retryPlaylistDetail() {
        val playlist = _uiState.value.selectedPlaylist ?: return
        loadPlaylistDetail(playlist.id)
    }

    /**
     * Refetches the selected release; does nothing when none is selected.
     */
    fun retryReleaseDetail() {
        val release = _uiState.value.selectedRelease ?: return
        loadReleaseDetail(release.id)
    }

    /**
     * Returns false without acting only when the track has no stream URL and no explicit index is
     * given. When a remote target exists, the queue (or the track alone if the queue is empty) is
     * reduced to playable tracks and sent as play_from_index; otherwise playback starts locally.
     */
    fun playTrack(
        track: TrackCard,
        queue: List<TrackCard>,
        index: Int? = null,
    ): Boolean {
        if (track.streamUrl.isBlank() && index == null) {
            return false
        }
        activeRemoteDeviceId()?.let { targetDeviceId ->
            val playableQueue = queue
                .ifEmpty { listOf(track) }
                .filter { queued -> queued.streamUrl.isNotBlank() }
            // An explicit index counts the full queue, so it is moved past the entries filtered out.
            // Without one, start at the selected track, or at the top if it was filtered out.
            val firstIndex = index?.let { queue.take(it).count { queued -> queued.streamUrl.isNotBlank() } }
                ?: playableQueue.indexOfFirst { queued -> queued.id == track.id }.coerceAtLeast(0)
            // Queue [A, B, C, D] where B has no stream URL, with index 3: take(3) gives A, B, C,
            // two of them playable, so firstIndex is 2 and points at D in [A, C, D]. Without an
            // index and with track C, indexOfFirst gives 1. Shuffle, repeat mode and volume come
            // from the last remote state, defaulting to false, "off" and 1.0.
            sendConnectedCommand(
                deviceId = targetDeviceId,
                command = "play_from_index",
                state = ConnectedPlaybackState(
                    track = playableQueue.getOrNull(firstIndex) ?: track,
                    tracks = playableQueue,
                    index = firstIndex,
                    positionSeconds = 0.0,
                    durationSeconds = (playableQueue.getOrNull(firstIndex) ?: track).durationSeconds?.toDouble() ?: 0.0,
                    paused = false,
                    shuffle = _uiState.value.connectedDevicesState?.remotePlaybackState?.shuffle ?: false,
                    repeatMode = _uiState.value.connectedDevicesState?.remotePlaybackState?.repeatMode ?: "off",
                    volume = _uiState.value.connectedDevicesState?.remotePlaybackState?.volume ?: 1.0,
                ),
            )
            // True means the command was launched; a failed send shows up later only as
            // connectedDevicesError.
            return true
        }
        // The local path receives the queue unfiltered, unlike the remote path.
        if (index != null) {
            playbackController.playQueue(queue, index)
        } else {
            playbackController.playTrack(track, queue)
        }
        return true
    }

    /**
     * Top tracks are used, falling back to featured tracks only when there are none, and
     * unplayable tracks are dropped. The order is shuffled here, and the flag is also passed on.
     */
    fun playArtistTracks(shuffle: Boolean = false): Boolean {
        val artistDetail = _uiState.value.artistDetail ?: return false
        val tracks = artistDetail.topTracks.ifEmpty { artistDetail.featuredTracks }.filter { it.streamUrl.isNotBlank() }
        return playTracks(
            tracks = if (shuffle) tracks.shuffled() else tracks,
            shuffle = shuffle,
        )
    }

    /**
     * Returns false when no release is open or none of its tracks has a stream URL.
     */
    fun playReleaseTracks(shuffle: Boolean = false): Boolean {
        val releaseTracks = _uiState.value.releaseDetail?.tracks.orEmpty().filter { it.streamUrl.isNotBlank() }
        return playTracks(
            tracks = if (shuffle) releaseTracks.shuffled() else releaseTracks,
            shuffle = shuffle,
        )
    }

    /**
     * Returns false when no playlist is open or none of its tracks has a stream URL.
     */
    fun playPlaylistTracks(shuffle: Boolean = false): Boolean {
        val playlistTracks = _uiState.value.playlistDetail?.tracks.orEmpty().filter { it.streamUrl.isNotBlank() }
        return playTracks(
            tracks = if (shuffle) playlistTracks.shuffled() else playlistTracks,
            shuffle = shuffle,
        )
    }

    /**
     * An empty list returns false. A remote target gets play_track from index 0 with the given
     * shuffle flag plus the remote repeat mode and volume; locally playQueue gets the list,
     * already shuffled when asked, and never sees the flag.
     */
    private fun playTracks(tracks: List<TrackCard>, shuffle: Boolean = false): Boolean {
        if (tracks.isEmpty()) {
            return false
        }
        activeRemoteDeviceId()?.let { targetDeviceId ->
            sendConnectedCommand(
                deviceId = targetDeviceId,
                command = "play_track",
                state = ConnectedPlaybackState(
                    track = tracks.first(),
                    tracks = tracks,
                    index = 0,
                    positionSeconds = 0.0,
                    durationSeconds = tracks.first().durationSeconds?.toDouble() ?: 0.0,
                    paused = false,
                    shuffle = shuffle,
                    repeatMode = _uiState.value.connectedDevicesState?.remotePlaybackState?.repeatMode ?: "off",
                    volume = _uiState.value.connectedDevicesState?.remotePlaybackState?.volume ?: 1.0,
                ),
            )
            return true
        }
        playbackController.playQueue(tracks)
        return true
    }

    /**
     * Sends resume only when the last known remote state is paused; an unknown state counts as
     * playing and sends pause.
     */
    fun togglePlayPause() {
        activeRemoteDeviceId()?.let { targetDeviceId ->
            val remoteState = _uiState.value.connectedDevicesState?.remotePlaybackState
            sendConnectedCommand(
                deviceId = targetDeviceId,
                command = if (remoteState?.paused == true) "resume" else "pause",
            )
            return
        }
        playbackController.togglePlayPause()
    }

    /**
     * Both values come from whichever target is active. The remote command carries the current
     * repeat mode next to the flipped shuffle, while the local call passes null for repeat mode
     * and gives only shuffle.
     */
    fun toggleShuffle() {
        val (currentShuffle, currentRepeatMode) = playbackOptionsForActiveTarget()
        val nextShuffle = !currentShuffle
        activeRemoteDeviceId()?.let { targetDeviceId ->
            sendConnectedCommand(
                deviceId = targetDeviceId,
                command = "set_options",
                shuffle = nextShuffle,
                repeatMode = currentRepeatMode,
            )
            return
        }
        playbackController.setOptions(shuffle = nextShuffle, repeatMode = null)
    }

    /**
     * Repeat mode advances off, all, one, then back to off; the remote command keeps the current
     * shuffle, while the local call passes only repeat mode.
     */
    fun cycleRepeatMode() {
        val (currentShuffle, currentRepeatMode) = playbackOptionsForActiveTarget()
        val nextRepeat = currentRepeatMode.nextPlaybackRepeatMode()
        activeRemoteDeviceId()?.let { targetDeviceId ->
            sendConnectedCommand(
                deviceId = targetDeviceId,
                command = "set_options",
                shuffle = currentShuffle,
                repeatMode = nextRepeat,
            )
            return
        }
        playbackController.setOptions(shuffle = null, repeatMode = nextRepeat)
    }

    /**
     * The current remote shuffle and repeat mode travel with next; on the receiving side
     * handleConnectedCommand applies them with setOptions before skipping.
     */
    fun nextTrack() {
        activeRemoteDeviceId()?.let { targetDeviceId ->
            val remoteState = _uiState.value.connectedDevicesState?.remotePlaybackState
            sendConnectedCommand(
                deviceId = targetDeviceId,
                command = "next",
                shuffle = remoteState?.shuffle,
                repeatMode = remoteState?.repeatMode,
            )
            return
        }
        playbackController.next()
    }

    /**
     * Unlike next, prev carries no options.
     */
    fun previousTrack() {
        activeRemoteDeviceId()?.let { targetDeviceId ->
            sendConnectedCommand(
                deviceId = targetDeviceId,
                command = "prev",
            )
            return
        }
        playbackController.previous()
    }

    /**
     * Ignored while offline is active. A successful result goes through applyConnectedDevicesState
     * with pausing allowed, so local playback pauses if this device thereby loses the active role.
     */
    fun setActiveDevice(deviceId: String) {
        if (_uiState.value.offlineState.isOfflineActive) {
            return
        }
        viewModelScope.launch {
            playerRepository.setActiveDevice(deviceId)
                .onSuccess { state ->
                    applyConnectedDevicesState(state)
                }.onFailure { error ->
                    _uiState.value = _uiState.value.copy(
                        connectedDevicesError = error.message ?: "Unable to switch active device",
                    )
                }
        }
    }

    /**
     * Turning offline off only sets the claim flag, so the next poll makes this device active and
     * pushes its local playback. Turning it on drops the connected-device state and error, then
     * starts an offline sync; polling stops while the setting is on.
     */
    fun setOfflineModeEnabled(enabled: Boolean) {
        playerRepository.setOfflineModeEnabled(enabled)
        if (!enabled) {
            shouldClaimActiveDeviceOnReconnect = true
            return
        }
        _uiState.value = _uiState.value.copy(
            connectedDevicesState = null,
            connectedDevicesError = null,
        )
        syncOfflineLibrary()
    }

    /**
     * Enabling starts a sync at once; disabling only stores the setting.
     */
    fun setSaveListenedTracksEnabled(enabled: Boolean) {
        playerRepository.setSaveListenedTracksEnabled(enabled)
        if (enabled) {
            syncOfflineLibrary()
        }
    }

    fun setOfflineStorageLimit(limitBytes: Long) {
        playerRepository.setOfflineStorageLimit(limitBytes)
    }

    /**
     * Skipped while the offline state reports a sync; on success caches and previews are dropped
     * and visible lists reloaded, and a failure changes nothing here.
     */
    fun syncOfflineLibrary() {
        if (_uiState.value.offlineState.isSyncing) {
            return
        }
        viewModelScope.launch {
            playerRepository.syncOfflineLibrary().onSuccess {
                refreshAfterOfflineLibraryChange()
            }
        }
    }

    /**
     * A successful clear triggers the same refresh as a sync; a failure is not reported here.
     */
    fun clearOfflineCache() {
        viewModelScope.launch {
            playerRepository.clearOfflineCache().onSuccess {
                refreshAfterOfflineLibraryChange()
            }
        }
    }

    /**
     * The devices state returned by the server is applied directly, which may pause local playback
     * if this device is no longer the one in control.
     */
    fun createJam() {
        viewModelScope.launch {
            playerRepository.createJam()
                .onSuccess(::applyConnectedDevicesState)
                .onFailure { error ->
                    _uiState.value = _uiState.value.copy(
                        connectedDevicesError = error.message ?: "Unable to create jam",
                    )
                }
        }
    }

    /**
     * Joining a jam owned by someone else makes isControllingRemoteJam true, so applying the
     * result pauses a loaded local track.
     */
    fun joinJam(jamId: String) {
        viewModelScope.launch {
            playerRepository.joinJam(jamId)
                .onSuccess(::applyConnectedDevicesState)
                .onFailure { error ->
                    _uiState.value = _uiState.value.copy(
                        connectedDevicesError = error.message ?: "Unable to join jam",
                    )
                }
        }
    }

    /**
     * Failures keep the previous connected state and show the error message.
     */
    fun leaveJam(jamId: String) {
        viewModelScope.launch {
            playerRepository.leaveJam(jamId)
                .onSuccess(::applyConnectedDevicesState)
                .onFailure { error ->
                    _uiState.value = _uiState.value.copy(
                        connectedDevicesError = error.message ?: "Unable to leave jam",
                    )
                }
        }
    }

    /**
     * Clears any device error and stores the text without line breaks; a blank query empties the
     * result list at once, otherwise the search waits 250 ms.
     */
    fun onJamInviteQueryChange(query: String) {
        val normalizedQuery = query.withoutLineBreaks()
        _uiState.value = _uiState.value.copy(
            connectedDevicesError = null,
            jamInviteQuery = normalizedQuery,
        )
        jamInviteSearchJob?.cancel()
        if (normalizedQuery.isBlank()) {
            _uiState.value = _uiState.value.copy(
                jamInviteUsers = emptyList(),
                isJamInviteSearchLoading = false,
            )
            return
        }

        // Debounce the search while the user is still typing.
        jamInviteSearchJob = viewModelScope.launch {
            delay(JAM_INVITE_SEARCH_DEBOUNCE_MS)
            searchJamInviteUsers(normalizedQuery)
        }
    }

    /**
     * Only one user id is sent per call; on success the query and results are cleared so the
     * invite field starts empty.
     */
    fun inviteToJam(jamId: String, userId: Long) {
        viewModelScope.launch {
            playerRepository.inviteToJam(jamId, listOf(userId))
                .onSuccess { state ->
                    applyConnectedDevicesState(state)
                    _uiState.value = _uiState.value.copy(
                        jamInviteQuery = "",
                        jamInviteUsers = emptyList(),
                    )
                }
                .onFailure { error ->
                    _uiState.value = _uiState.value.copy(
                        connectedDevicesError = error.message ?: "Unable to invite user",
                    )
                }
        }
    }

    /**
     * Seeking a remote target needs a known positive remote duration, otherwise the call does
     * nothing. Progress is clamped to 0..1 and scaled, e.g. 0.25 of a 240 s track sends a seek to
     * 60 s. The local path passes progress unclamped.
     */
    fun seekToPlaybackProgress(progress: Float) {
        val playbackDeviceId = activeRemoteDeviceId()
        if (playbackDeviceId != null) {
            val durationSeconds = _uiState.value.connectedDevicesState
                ?.remotePlaybackState
                ?.durationSeconds
                ?.takeIf { it > 0.0 }
                ?: return
            val clampedProgress = progress.coerceIn(0f, 1f)
            sendConnectedCommand(
                deviceId = playbackDeviceId,
                command = "seek",
                seekPositionSeconds = clampedProgress * durationSeconds,
            )
        } else {
            playbackController.seekToProgress(progress)
        }
    }

    /**
     * Null or blank URLs are ignored, and a URL already loaded or loading is not requested twice.
     * After the suspend, the state is read again before each write so that changes made meanwhile
     * are kept.
     */
    fun loadMediaImage(url: String?) {
        val imageUrl = url?.takeIf { it.isNotBlank() } ?: return
        val state = _uiState.value
        if (state.mediaImages.containsKey(imageUrl) || imageUrl in state.loadingMediaImageUrls) return
        // Reuse an already loaded bitmap for an equivalent URL instead of loading it again.
        val equivalentBitmap = state.mediaImages.findEquivalentMediaImage(imageUrl)
        if (equivalentBitmap != null) {
            // The reused bitmap is stored under the new URL as well, so later lookups for it hit
            // the map directly.
            _uiState.value = state.copy(mediaImages = state.mediaImages + (imageUrl to equivalentBitmap))
            return
        }
        // Marking the URL as loading before launching makes a second call for it return early.
        _uiState.value = state.copy(loadingMediaImageUrls = state.loadingMediaImageUrls + imageUrl)
        viewModelScope.launch {
            mediaImageLoader.load(imageUrl).onSuccess { bitmap ->
                val currentState = _uiState.value
                _uiState.value = currentState.copy(mediaImages = currentState.mediaImages + (imageUrl to bitmap))
            }
            // Runs after success and failure alike; a failed URL leaves no entry in mediaImages,
            // so it can be requested again later.
            val currentState = _uiState.value
            _uiState.value = currentState.copy(
                loadingMediaImageUrls = currentState.loadingMediaImageUrls - imageUrl
            )
        }
    }

    /**
     * Loads only when the list is empty and no load is running, so reopening shows what was loaded
     * before.
     */
    fun openListeningHistory() {
        _uiState.value = _uiState.value.copy(isListeningHistoryVisible = true)
        if (_uiState.value.listeningHistory.isEmpty() && !_uiState.value.isListeningHistoryLoading) {
            loadListeningHistory()
        }
    }

    fun closeListeningHistory() {
        _uiState.value = _uiState.value.copy(isListeningHistoryVisible = false)
    }

    /**
     * Always reloads the first page, even when a list is already shown.
     */
    fun retryListeningHistory() {
        loadListeningHistory()
    }

    /**
     * The guard stops a second logout while one runs; isLoggedOut is set once
     * authRepository.logout returns.
     */
    fun logout() {
        if (_uiState.value.isLoggingOut) return
        viewModelScope.launch {
            _uiState.value = _uiState.value.copy(isLoggingOut = true)
            authRepository.logout()
            _uiState.value = _uiState.value.copy(isLoggingOut = false, isLoggedOut = true)
        }
    }

    /**
     * Liked ids {5} toggled on 5 become {} at once. The server answer is then applied to the
     * current set, so other changes made meanwhile stay, while a failure restores the snapshot
     * taken before this toggle.
     */
    fun toggleLike(trackId: Long) {
        val current = _uiState.value.likedTrackIds
        // Update optimistically, then apply the server result or restore the previous set on failure.
        val optimistic = if (trackId in current) current - trackId else current + trackId
        _uiState.value = _uiState.value.copy(likedTrackIds = optimistic)
        viewModelScope.launch {
            playerRepository.toggleLike(trackId)
                .onSuccess { liked ->
                    val likedTrackIds = if (liked) {
                        _uiState.value.likedTrackIds + trackId
                    } else {
                        _uiState.value.likedTrackIds - trackId
                    }
                    _uiState.value = _uiState.value.copy(likedTrackIds = likedTrackIds)
                }
                .onFailure {
                    _uiState.value = _uiState.value.copy(likedTrackIds = current)
                }
        }
    }

    /**
     * Reads the current snapshot only; callers that need updates must observe uiState.
     */
    fun isTrackLiked(trackId: Long): Boolean {
        return _uiState.value.likedTrackIds.contains(trackId)
    }

    /**
     * A remote target gets queue_add_next with a one-track list; otherwise the local controller
     * inserts it.
     */
    fun addToPlayNext(track: TrackCard) {
        val deviceId = activeRemoteDeviceId()
        if (deviceId != null) {
            sendConnectedCommand(deviceId, "queue_add_next", tracks = listOf(track))
            return
        }
        playbackController.addNext(track)
    }

    /**
     * Same routing as addToPlayNext, with the queue_add_end command.
     */
    fun addToQueueEnd(track: TrackCard) {
        val deviceId = activeRemoteDeviceId()
        if (deviceId != null) {
            sendConnectedCommand(deviceId, "queue_add_end", tracks = listOf(track))
            return
        }
        playbackController.addToEnd(track)
    }

    /**
     * The link is emitted as a one-shot event; a failure is silent.
     */
    fun shareTrack(track: TrackCard) {
        viewModelScope.launch {
            playerRepository.shareTrack(track.id, track.title).onSuccess { link ->
                _shareEvent.tryEmit(link)
            }
        }
    }

    // --- offline downloads ---

    fun downloadTrackForOffline(track: TrackCard) {
        // A track already downloaded or in progress is skipped before any other check.
        if (
            _uiState.value.isDownloadedForOffline(track) ||
            _uiState.value.isDownloadingForOffline(track)
        ) {
            return
        }

        if (_uiState.value.offlineState.isOfflineActive) {
            _messageEvent.tryEmit("Downloads need an online connection")
            return
        }

        // Success means only that the repository queued the download; progress arrives through the
        // download queue collector.
        viewModelScope.launch {
            playerRepository.downloadTrackForOffline(track)
                .onSuccess {
                    _messageEvent.tryEmit("Download queued")
                }
                .onFailure { throwable ->
                    val message = throwable.message ?: "Unable to download track"
                    _uiState.value = _uiState.value.copy(offlineDownloadError = message)
                    _messageEvent.tryEmit(message)
                }
        }
    }

    /**
     * Acts on the open playlist detail and skips a playlist already marked as downloading. Only
     * tracks neither downloaded nor downloading, judged against one snapshot, are queued: with 10
     * tracks, 6 downloaded and 1 in progress, 3 are sent.
     */
    fun downloadPlaylistForOffline() {
        val playlistDetail = _uiState.value.playlistDetail ?: return
        val playlistId = playlistDetail.playlist.id
        if (_uiState.value.offlineDownloadingPlaylistIds.contains(playlistId)) {
            return
        }

        if (_uiState.value.offlineState.isOfflineActive) {
            _messageEvent.tryEmit("Downloads need an online connection")
            return
        }

        val snapshot = _uiState.value
        val tracksToQueue = playlistDetail.tracks.filter { track ->
            !snapshot.isDownloadedForOffline(track) && !snapshot.isDownloadingForOffline(track)
        }
        if (tracksToQueue.isEmpty()) {
            _messageEvent.tryEmit("Playlist is already downloaded")
            return
        }

        // The playlist id is marked as downloading only after the repository accepts the tracks.
        viewModelScope.launch {
            playerRepository.downloadTracksForOffline(tracksToQueue)
                .onSuccess {
                    _uiState.value = _uiState.value.copy(
                        offlineDownloadingPlaylistIds = _uiState.value.offlineDownloadingPlaylistIds + playlistId,
                    )
                    _messageEvent.tryEmit("Playlist download queued")
                }
                .onFailure { throwable ->
                    val message = throwable.message ?: "Unable to download playlist"
                    _uiState.value = _uiState.value.copy(offlineDownloadError = message)
                    _messageEvent.tryEmit(message)
                }
        }
    }

    /**
     * The loading flag is set before launching, so a second call returns early until this one
     * finishes.
     */
    fun loadPlaylists() {
        if (_uiState.value.isPlaylistsLoading) {
            return
        }

        _uiState.value = _uiState.value.copy(
            isPlaylistsLoading = true,
            playlistsError = null,
        )

        viewModelScope.launch {
            playerRepository.getPlaylists()
                .onSuccess { playlists ->
                    _uiState.value = _uiState.value.copy(
                        playlists = playlists,
                        isPlaylistsLoading = false,
                        playlistsError = null,
                    )
                }
                .onFailure { throwable ->
                    _uiState.value = _uiState.value.copy(
                        isPlaylistsLoading = false,
                        playlistsError = throwable.message ?: "Unable to load playlists",
                    )
                }
        }
    }

    /**
     * Loads only when the list is empty and no load runs; a library with no playlists is requested
     * again on each call.
     */
    fun loadPlaylistsIfNeeded() {
        val snapshot = _uiState.value
        if (snapshot.playlists.isEmpty() && !snapshot.isPlaylistsLoading) {
            loadPlaylists()
        }
    }

    /**
     * The likes playlist gets no preview, and ids already known or loading are skipped. Otherwise
     * the detail is reused from the cache or fetched and cached, so opening the playlist later
     * needs no request.
     */
    fun loadPlaylistPreview(playlist: PlaylistCard) {
        if (playlist.isLikesPlaylist()) {
            return
        }
        val snapshot = _uiState.value
        if (
            snapshot.playlistPreviewCoverUrls.containsKey(playlist.id) ||
            snapshot.loadingPlaylistPreviewIds.contains(playlist.id)
        ) {
            return
        }

        playlistDetailCache[playlist.id]?.let { detail ->
            setPlaylistPreviewCoverUrls(playlist.id, detail.previewCoverUrls())
            return
        }

        _uiState.value = snapshot.copy(
            loadingPlaylistPreviewIds = snapshot.loadingPlaylistPreviewIds + playlist.id,
        )
        viewModelScope.launch {
            playerRepository.getPlaylistDetail(playlist.id)
                .onSuccess { detail ->
                    playlistDetailCache[playlist.id] = detail
                    setPlaylistPreviewCoverUrls(playlist.id, detail.previewCoverUrls())
                }
                .onFailure {
                    setPlaylistPreviewCoverUrls(playlist.id, emptyList())
                }
        }
    }

    /**
     * Does nothing when no error is set.
     */
    fun clearPlaylistCreateError() {
        if (_uiState.value.playlistCreateError == null) return
        _uiState.value = _uiState.value.copy(playlistCreateError = null)
    }

    fun clearPlaylistDeleteError() {
        if (_uiState.value.playlistDeleteError == null) return
        _uiState.value = _uiState.value.copy(playlistDeleteError = null)
    }

    /**
     * The title is trimmed and a blank one is rejected with an error. When a track id is given it
     * is added after creation: on success the card's count is raised by one locally and the stale
     * cached detail dropped; on failure the playlist is still listed but onCreated is not called.
     */
    fun createPlaylist(title: String, trackIdToAdd: Long?, onCreated: () -> Unit) {
        val playlistTitle = title.trim()
        if (playlistTitle.isBlank()) {
            _uiState.value = _uiState.value.copy(playlistCreateError = "Playlist name is required")
            return
        }
        if (_uiState.value.isCreatingPlaylist) return

        _uiState.value = _uiState.value.copy(isCreatingPlaylist = true, playlistCreateError = null)
        viewModelScope.launch {
            playerRepository.createPlaylist(playlistTitle)
                .onSuccess { playlist ->
                    if (trackIdToAdd == null) {
                        addPlaylistToState(playlist)
                        _uiState.value = _uiState.value.copy(isCreatingPlaylist = false, playlistCreateError = null)
                        onCreated()
                    } else {
                        playerRepository.addTracksToPlaylist(
                            playlistId = playlist.id,
                            trackIds = listOf(trackIdToAdd),
                        ).onSuccess {
                            addPlaylistToState(playlist.copy(trackCount = playlist.trackCount + 1))
                            playlistDetailCache.remove(playlist.id)
                            _uiState.value = _uiState.value.copy(isCreatingPlaylist = false, playlistCreateError = null)
                            onCreated()
                        }.onFailure { error ->
                            addPlaylistToState(playlist)
                            _uiState.value = _uiState.value.copy(
                                playlistCreateError = error.message
                                    ?: "Playlist was created, but the track could not be added",
                                isCreatingPlaylist = false,
                            )
                        }
                    }
                }
                .onFailure { error ->
                    _uiState.value = _uiState.value.copy(
                        playlistCreateError = error.message ?: "Unable to create playlist",
                        isCreatingPlaylist = false,
                    )
                }
        }
    }

    /**
     * Only the user's own playlists other than likes can be deleted, one at a time. On success the
     * playlist leaves the list, the preview maps and the cache, and the open playlist detail is
     * cleared whichever playlist it shows.
     */
    fun deletePlaylist(playlist: PlaylistCard, onDeleted: () -> Unit = {}) {
        if (!playlist.canDeleteUserPlaylist()) return
        if (_uiState.value.isDeletingPlaylist) return

        _uiState.value = _uiState.value.copy(isDeletingPlaylist = true, playlistDeleteError = null)
        viewModelScope.launch {
            playerRepository.deletePlaylist(playlist.id)
                .onSuccess {
                    playlistDetailCache.remove(playlist.id)
                    _uiState.value = _uiState.value.copy(
                        playlists = _uiState.value.playlists.filterNot { it.id == playlist.id },
                        playlistPreviewCoverUrls = _uiState.value.playlistPreviewCoverUrls - playlist.id,
                        loadingPlaylistPreviewIds = _uiState.value.loadingPlaylistPreviewIds - playlist.id,
                        isDeletingPlaylist = false,
                        playlistDeleteError = null,
                        selectedPlaylist = null,
                        playlistDetail = null,
                        isPlaylistDetailLoading = false,
                        playlistDetailError = null,
                    )
                    onDeleted()
                }
                .onFailure { error ->
                    _uiState.value = _uiState.value.copy(
                        playlistDeleteError = error.message ?: "Unable to delete playlist",
                        isDeletingPlaylist = false,
                    )
                }
        }
    }

    /**
     * On success the count shown in the list is raised by one locally and the cached detail
     * dropped, so the next open refetches the real track list.
     */
    fun addTrackToPlaylist(trackId: Long, playlistId: Long) {
        viewModelScope.launch {
            playerRepository.addTracksToPlaylist(
                playlistId = playlistId,
                trackIds = listOf(trackId),
            ).onSuccess {
                incrementPlaylistTrackCount(playlistId)
                playlistDetailCache.remove(playlistId)
            }.onFailure { error ->
                _messageEvent.tryEmit(error.message ?: "Unable to add track to playlist")
            }
        }
    }

    /**
     * Puts the playlist first and removes any older entry with the same id, so it is never listed
     * twice.
     */
    private fun addPlaylistToState(playlist: PlaylistCard) {
        _uiState.value = _uiState.value.copy(
            playlists = listOf(playlist) + _uiState.value.playlists.filterNot { it.id == playlist.id },
        )
    }

    /**
     * Only the card with the matching id changes; an id not in the list leaves it as it is.
     */
    private fun incrementPlaylistTrackCount(playlistId: Long) {
        _uiState.value = _uiState.value.copy(
            playlists = _uiState.value.playlists.map { playlist ->
                if (playlist.id == playlistId) {
                    playlist.copy(trackCount = playlist.trackCount + 1)
                } else {
                    playlist
                }
            },
        )
    }

    /**
     * Duplicates are removed and at most 4 URLs kept, the loading flag is cleared, then each image
     * is requested; loadMediaImage skips any already loaded or loading.
     */
    private fun setPlaylistPreviewCoverUrls(playlistId: Long, coverUrls: List<String>) {
        val limitedUrls = coverUrls.distinct().take(PLAYLIST_PREVIEW_IMAGE_LIMIT)
        val state = _uiState.value
        _uiState.value = state.copy(
            playlistPreviewCoverUrls = state.playlistPreviewCoverUrls + (playlistId to limitedUrls),
            loadingPlaylistPreviewIds = state.loadingPlaylistPreviewIds - playlistId
        )
        limitedUrls.forEach(::loadMediaImage)
    }

    /**
     * The outcome is only logged; nothing in the UI state changes.
     */
    private fun reportListeningHistory(
        trackId: Long,
        startedAt: Long,
        durationListened: Int,
        completed: Boolean
    ) {
        viewModelScope.launch {
            playerRepository.recordListeningHistory(trackId, startedAt, durationListened, completed)
                .onSuccess {
                    Log.d(PLAYER_VIEW_MODEL_TAG, "Recorded play history: trackId=$trackId duration=$durationListened completed=$completed")
                }
                .onFailure { error ->
                    Log.w(PLAYER_VIEW_MODEL_TAG, "Failed to record play history: trackId=$trackId duration=$durationListened completed=$completed", error)
                }
        }
    }

    /**
     * A failure keeps the previous set of liked ids.
     */
    private fun loadLikedTrackIds() {
        viewModelScope.launch {
            playerRepository.getLikedTrackIds()
                .onSuccess { likedTrackIds ->
                    _uiState.value = _uiState.value.copy(likedTrackIds = likedTrackIds)
                }
        }
    }

    /**
     * Always asks for page 1 with 20 items and replaces the list; the total is kept separately.
     */
    private fun loadListeningHistory() {
        viewModelScope.launch {
            _uiState.value = _uiState.value.copy(
                isListeningHistoryLoading = true,
                listeningHistoryError = null
            )
            playerRepository.getListeningHistory(1, 20)
                .onSuccess { page ->
                    _uiState.value = _uiState.value.copy(
                        isListeningHistoryLoading = false,
                        listeningHistory = page.items,
                        listeningHistoryTotal = page.total,
                        listeningHistoryError = null
                    )
                }
                .onFailure { error ->
                    _uiState.value = _uiState.value.copy(
                        isListeningHistoryLoading = false,
                        listeningHistoryError = error.message ?: "Unable to load listening history"
                    )
                }
        }
    }

    /**
     * Collects for the life of the ViewModel; every playback state goes to PlaybackStateCollector.
     */
    private fun observePlayback() {
        viewModelScope.launch {
            playbackController.state.collect(PlaybackStateCollector(this@PlayerViewModel))
        }
    }

    /**
     * Each offline state emission goes to OfflineStateCollector for the life of the ViewModel.
     */
    private fun observeOfflineState() {
        viewModelScope.launch {
            playerRepository.offlineState.collect(OfflineStateCollector(this@PlayerViewModel))
        }
    }

    /**
     * The ids active at subscribe time are read first and handed to the collector as its starting
     * point; since a StateFlow replays its current value, the first emission normally matches
     * them.
     */
    private fun observeOfflineDownloadQueue() {
        viewModelScope.launch {
            val previousActiveIds = playerRepository.offlineDownloadQueueState.value.activeTrackIds
            playerRepository.offlineDownloadQueueState.collect(OfflineDownloadQueueCollector(previousActiveIds, this@PlayerViewModel))
        }
    }

    /**
     * Runs until viewModelScope is cancelled. The delay follows each poll, so a 200 ms poll starts
     * the next one 950 ms after the previous start.
     */
    private fun startConnectedDevicesPolling() {
        viewModelScope.launch {
            while (true) {
                pollConnectedDevices()
                delay(CONNECTED_DEVICES_POLL_MS)
            }
        }
    }

    /**
     * Skipped while the offline mode setting is on. A claim is made after offline mode was turned
     * off or while the network fallback is in use; local playback is reported only when this
     * device is active and not following a remote jam.
     */
    private suspend fun pollConnectedDevices() {
        val currentState = _uiState.value
        if (currentState.offlineState.settings.offlineModeEnabled) return

        val shouldClaimActiveDevice = shouldClaimActiveDeviceOnReconnect || currentState.offlineState.isUsingNetworkFallback
        val isCurrentDeviceActive = currentState.connectedDevicesState?.isCurrentDeviceActive == true
        // Local playback is only reported while this device is active and not following a remote jam.
        val playbackState = if (isCurrentDeviceActive && currentState.connectedDevicesState?.isControllingRemoteJam() != true) {
            currentState.playback.toConnectedPlaybackState()
        } else {
            null
        }
        // During a claim, pausing on lost control is disabled and the commands received are
        // neither run nor remembered, so they are lost for good. Otherwise the startup check may
        // run first, and each new command is handled in order.
        playerRepository.pollConnectedDevice(
            playbackState,
            currentState.connectedDevicesState?.currentJamId,
        ).fold(
            onSuccess = { (connectedState, commands) ->
                val nextConnectedState = if (shouldClaimActiveDevice) {
                    claimCurrentDeviceActive(connectedState)
                } else {
                    resolveStartupActiveDevice(connectedState)
                }
                applyConnectedDevicesState(
                    devicesState = nextConnectedState,
                    pauseOnLostControl = !shouldClaimActiveDevice,
                )
                if (!shouldClaimActiveDevice) {
                    commands.forEach { command ->
                        if (shouldHandleConnectedCommand(command)) {
                            handleConnectedCommand(command)
                        }
                    }
                }
            },
            onFailure = { throwable ->
                _uiState.value = _uiState.value.copy(
                    connectedDevicesError = throwable.message ?: "Unable to poll connected devices",
                )
            },
        )
    }

    /**
     * Its check runs only on the first call: if this device is not active, not following a remote
     * jam and remote playback is not actively playing, it asks to become active. The flag is set
     * before the request, so a failure is not retried; the polled state is then kept and the error
     * shown.
     */
    private suspend fun resolveStartupActiveDevice(
        devicesState: ConnectedDevicesState,
    ): ConnectedDevicesState {
        if (hasResolvedStartupActiveDevice) return devicesState

        hasResolvedStartupActiveDevice = true
        if (!devicesState.shouldCurrentDeviceBecomeActiveOnStartup()) {
            return devicesState
        }

        return playerRepository.setActiveDevice(devicesState.deviceId).fold(
            onSuccess = { it },
            onFailure = { throwable ->
                _uiState.value = _uiState.value.copy(
                    connectedDevicesError = throwable.message ?: "Unable to switch active device",
                )
                devicesState
            },
        )
    }

    /**
     * Calls setActiveDevice only when this device is not yet active. Because fold is inline, the
     * return in its failure lambda leaves this function at once with the polled state and skips
     * the push. The claim flag is cleared only after a successful push, so a failed push makes the
     * next poll try again.
     */
    private suspend fun claimCurrentDeviceActive(
        devicesState: ConnectedDevicesState,
    ): ConnectedDevicesState {
        val claimedDevicesState = if (devicesState.isCurrentDeviceActive) {
            devicesState
        } else {
            playerRepository.setActiveDevice(devicesState.deviceId).fold(
                onSuccess = { it },
                onFailure = { throwable ->
                    _uiState.value = _uiState.value.copy(
                        connectedDevicesError = throwable.message ?: "Unable to switch active device",
                    )
                    return devicesState
                },
            )
        }

        val (syncedState, syncSucceeded) = pushLocalPlaybackStateAfterReconnect(claimedDevicesState)
        if (syncSucceeded) {
            shouldClaimActiveDeviceOnReconnect = false
        }
        return syncedState
    }

    /**
     * With no current track or an empty queue there is nothing to push, which counts as success.
     * Otherwise a second poll carries the local playback state, and any commands in its response
     * are ignored.
     */
    private suspend fun pushLocalPlaybackStateAfterReconnect(
        devicesState: ConnectedDevicesState,
    ): Pair<ConnectedDevicesState, Boolean> {
        val playbackState = _uiState.value.playback.toConnectedPlaybackState()
            ?: return devicesState to true

        return playerRepository.pollConnectedDevice(
            playbackState,
            devicesState.currentJamId,
        ).fold(
            onSuccess = { (syncedDevicesState, _) ->
                syncedDevicesState to true
            },
            onFailure = { throwable ->
                _uiState.value = _uiState.value.copy(
                    connectedDevicesError = throwable.message ?: "Unable to sync playback state",
                )
                devicesState to false
            },
        )
    }

    /**
     * Local playback pauses when this device loses the active role or starts following a remote
     * jam, but only with pausing allowed and a track loaded. E.g. active in the last poll and
     * inactive now pauses. The tracking fields update even when pausing is suppressed, so a change
     * seen during a claim never pauses later.
     */
    private fun applyConnectedDevicesState(
        devicesState: ConnectedDevicesState,
        pauseOnLostControl: Boolean = true,
    ) {
        val wasActive = wasCurrentDeviceActive
        val isActive = devicesState.isCurrentDeviceActive

        val wasControllingRemote = wasControllingRemoteJam
        val isControllingRemote = devicesState.isControllingRemoteJam()

        val lostControlBecauseAnotherDeviceTookActiveRole = wasActive && !isActive
        val lostControlBecauseJamSwitchedToAnotherDevice =
            !wasControllingRemote && isControllingRemote

        // Each applied state also clears the last connected-device error.
        _uiState.value =
            _uiState.value.copy(
                connectedDevicesState = devicesState,
                connectedDevicesError = null,
            )

        wasCurrentDeviceActive = isActive
        wasControllingRemoteJam = isControllingRemote

        if (
            pauseOnLostControl &&
            (lostControlBecauseAnotherDeviceTookActiveRole || lostControlBecauseJamSwitchedToAnotherDevice) &&
            _uiState.value.playback.currentTrack != null
        ) {
            playbackController.pause()
        }
    }

    // Remembers the ids of the last 128 commands so that repeated deliveries are ignored.
    private fun shouldHandleConnectedCommand(command: ConnectedCommand): Boolean {
        // Commands without an id are always handled and never remembered. Set.add returns false
        // for a known id, which marks a repeat. Once 129 distinct ids have arrived, the oldest is
        // evicted, and a redelivery of it would run again.
        val commandId = command.id ?: return true
        if (!handledConnectedCommandIdSet.add(commandId)) {
            return false
        }

        handledConnectedCommandIds.addLast(commandId)
        while (handledConnectedCommandIds.size > CONNECTED_COMMAND_ID_CACHE_SIZE) {
            val oldestCommandId = handledConnectedCommandIds.removeFirst()
            handledConnectedCommandIdSet.remove(oldestCommandId)
        }
        return true
    }

    /**
     * Unknown command names and set_volume do nothing. The playback-state commands do nothing when
     * the payload has no playback state, and seek and queue_remove need their values. For
     * queue_move, the return leaves the whole function when either index is missing.
     */
    private fun handleConnectedCommand(command: ConnectedCommand) {
        val payload = command.payload
        when (command.command) {
            "play_from_index",
            "play_track",
            "transfer_state",
            ->
                payload.playbackState?.let(playbackController::playConnectedState)

            "pause" ->
                playbackController.pause()

            "resume" ->
                playbackController.resume()

            "next" -> {
                playbackController.setOptions(
                    payload.shuffle,
                    payload.repeatMode,
                )
                playbackController.next()
            }

            "prev" ->
                playbackController.previous()

            "seek" ->
                payload.time?.let(playbackController::seekToSeconds)

            "set_volume" -> Unit

            "set_options" ->
                playbackController.setOptions(payload.shuffle, payload.repeatMode)

            "queue_clear" ->
                playbackController.clearQueue()

            "queue_move" -> {
                val fromIndex = payload.fromIndex ?: return
                val toIndex = payload.toIndex ?: return
                playbackController.moveQueueItem(fromIndex, toIndex)
            }

            "queue_remove" ->
                payload.index?.let(playbackController::removeQueueIndex)

            "queue_add_next" ->
                playbackController.addNext(payload.tracks)

            "queue_add_end" ->
                playbackController.addToEnd(payload.tracks)
        }
    }

    /**
     * Null means play locally, always the case while offline or while claiming. Inside a remote
     * jam the jam's active device is targeted, or this device if none is set. Outside one, with
     * active "tv" and this device "phone" the target is "tv", and with active "phone" it is null.
     */
    private fun activeRemoteDeviceId(): String? {
        if (_uiState.value.offlineState.isOfflineActive) return null
        if (shouldClaimActiveDeviceOnReconnect) return null
        val devicesState = _uiState.value.connectedDevicesState ?: return null
        return if (devicesState.isControllingRemoteJam()) {
            devicesState.activeDeviceId ?: devicesState.deviceId
        } else {
            devicesState.activeDeviceId?.takeIf { it != devicesState.deviceId }
        }
    }

    /**
     * Remote options are used only when a remote target exists and its playback state is known;
     * otherwise the local controller state answers.
     */
    private fun playbackOptionsForActiveTarget(): Pair<Boolean, String> {
        val state = _uiState.value
        val remotePlaybackState = state.connectedDevicesState?.remotePlaybackState
        return if (activeRemoteDeviceId() == null || remotePlaybackState == null) {
            state.playback.shuffle to state.playback.repeatMode
        } else {
            remotePlaybackState.shuffle to remotePlaybackState.repeatMode
        }
    }

    /**
     * Launches the send and returns at once. The jam id is read when the coroutine runs; only a
     * failure changes the state, and a success shows up at the next poll.
     */
    private fun sendConnectedCommand(
        deviceId: String,
        command: String,
        state: ConnectedPlaybackState? = null,
        tracks: List<TrackCard> = emptyList(),
        seekPositionSeconds: Double? = null,
        volume: Double? = null,
        shuffle: Boolean? = null,
        repeatMode: String? = null,
    ) {
        viewModelScope.launch {
            val jamId = _uiState.value.connectedDevicesState?.currentJamId
            // Inside a jam the command also carries the jam id.
            val result =
                playerRepository.sendConnectedDeviceCommand(
                    targetDeviceId = deviceId,
                    jamId = jamId,
                    command = command,
                    payload = state,
                    tracks = tracks,
                    time = seekPositionSeconds,
                    volume = volume,
                    shuffle = shuffle,
                    repeatMode = repeatMode,
                )
            result.exceptionOrNull()?.let { throwable ->
                _uiState.value =
                    _uiState.value.copy(
                        connectedDevicesError = throwable.message ?: "Unable to send device command",
                    )
            }
        }
    }

    /**
     * The loading flags are set inside the coroutine. A fresh load resets hasMore to true, and
     * merging keeps the first entry per id: if page 1 held ids 1 to 60 and page 2 starts at 60, id
     * 60 appears once, in its first place. A failure leaves the list and page number unchanged, so
     * loadMore asks for the same page again.
     */
    private fun loadGlobalArtists(page: Int, append: Boolean) {
        viewModelScope.launch {
            _uiState.value =
                if (append) {
                    _uiState.value.copy(isGlobalArtistsLoadingMore = true, globalArtistsError = null)
                } else {
                    _uiState.value.copy(
                        globalArtistsHasMore = true,
                        isGlobalArtistsLoading = true,
                        isGlobalArtistsLoadingMore = false,
                        globalArtistsError = null,
                    )
                }
            playerRepository.getArtists(
                page = page,
                limit = ARTIST_PAGE_SIZE,
                mine = false,
            ).onSuccess { artistPage ->
                val mergedArtists =
                    if (append) {
                        _uiState.value.globalArtists + artistPage.items
                    } else {
                        artistPage.items
                    }.distinctBy { it.id }

                _uiState.value =
                    _uiState.value.copy(
                        globalArtists = mergedArtists,
                        globalArtistsTotal = artistPage.total,
                        globalArtistsPage = artistPage.page,
                        globalArtistsHasMore = artistPage.hasMore,
                        isGlobalArtistsLoading = false,
                        isGlobalArtistsLoadingMore = false,
                        globalArtistsError = null,
                    )
            }.onFailure { throwable ->
                _uiState.value =
                    _uiState.value.copy(
                        isGlobalArtistsLoading = false,
                        isGlobalArtistsLoadingMore = false,
                        globalArtistsError = throwable.message ?: "Unable to load artists",
                    )
            }
        }
    }

    /**
     * Same paging and merging as the global list, with page, size and mine passed by position and
     * mine set to true.
     */
    private fun loadLibraryArtists(page: Int, append: Boolean) {
        viewModelScope.launch {
            _uiState.value = if (append) {
                _uiState.value.copy(
                    isLibraryArtistsLoadingMore = true,
                    libraryArtistsError = null
                )
            } else {
                _uiState.value.copy(
                    libraryArtistsHasMore = true,
                    isLibraryArtistsLoading = true,
                    isLibraryArtistsLoadingMore = false,
                    libraryArtistsError = null
                )
            }
            playerRepository.getArtists(page, ARTIST_PAGE_SIZE, true).onSuccess { artistPage ->
                val current = if (append) _uiState.value.libraryArtists else emptyList()
                _uiState.value = _uiState.value.copy(
                    libraryArtists = (current + artistPage.items).distinctBy { it.id },
                    libraryArtistsTotal = artistPage.total,
                    libraryArtistsPage = artistPage.page,
                    libraryArtistsHasMore = artistPage.hasMore,
                    isLibraryArtistsLoading = false,
                    isLibraryArtistsLoadingMore = false,
                    libraryArtistsError = null
                )
            }.onFailure {
                _uiState.value = _uiState.value.copy(
                    isLibraryArtistsLoading = false,
                    isLibraryArtistsLoadingMore = false,
                    libraryArtistsError = it.message ?: "Unable to load library artists"
                )
            }
        }
    }

    /**
     * The first check drops a query that changed during the debounce; each result is dropped when
     * the query changed while the request ran, e.g. an answer for "abc" arriving after "abcd" was
     * typed. Known artist cards are merged in before storing, then missing artist images are
     * fetched.
     */
    private suspend fun search(query: String) {
        if (query != _uiState.value.searchQuery || query.isBlank()) return
        _uiState.value = _uiState.value.copy(
            isSearchLoading = true,
            searchError = null
        )
        playerRepository.search(query, SEARCH_LIMIT).onSuccess { results ->
            if (query != _uiState.value.searchQuery) return@onSuccess
            val searchResults = results.withArtistCards(cachedSearchArtistCards())
            _uiState.value = _uiState.value.copy(
                searchResults = searchResults,
                isSearchLoading = false,
                searchError = null
            )
            loadMissingSearchArtistImages(query, searchResults)
        }.onFailure {
            if (query != _uiState.value.searchQuery) return@onFailure
            _uiState.value = _uiState.value.copy(
                isSearchLoading = false,
                searchError = it.message ?: "Unable to search"
            )
        }
    }

    /**
     * On success the detail is cached and also replaces selectedArtist with the server's artist
     * card.
     */
    private fun loadArtistDetail(artistId: Long) {
        viewModelScope.launch {
            _uiState.value = _uiState.value.copy(
                isArtistDetailLoading = true,
                artistDetailError = null
            )
            playerRepository.getArtistDetail(artistId).onSuccess { detail ->
                artistDetailCache[artistId] = detail
                _uiState.value = _uiState.value.copy(
                    selectedArtist = detail.artist,
                    artistDetail = detail,
                    isArtistDetailLoading = false,
                    artistDetailError = null
                )
            }.onFailure {
                _uiState.value = _uiState.value.copy(
                    isArtistDetailLoading = false,
                    artistDetailError = it.message ?: "Unable to load artist"
                )
            }
        }
    }

    // Fetches details for up to 12 search artists that have no image and are not cached yet.
    private fun loadMissingSearchArtistImages(query: String, results: SearchResults) {
        val cachedArtistIds = artistDetailCache.keys + _uiState.value.globalArtists.map { it.id }
        val missingArtists = (results.artistMatches + results.trackArtists)
            .asSequence()
            .filter { it.imageUrl.isNullOrBlank() }
            .distinctBy { it.id }
            .filter { it.id !in cachedArtistIds }
            .take(SEARCH_ARTIST_IMAGE_LIMIT)
            .toList()

        missingArtists.forEach { artist ->
            viewModelScope.launch {
                playerRepository.getArtistDetail(artist.id).onSuccess { detail ->
                    artistDetailCache[artist.id] = detail
                    if (query != _uiState.value.searchQuery) return@onSuccess
                    val currentResults = _uiState.value.searchResults ?: return@onSuccess
                    _uiState.value = _uiState.value.copy(
                        searchResults = currentResults.withArtistCards(mapOf(detail.artist.id to detail.artist))
                    )
                }
            }
        }
    }

    // Later sources win when the same artist id appears more than once.
    private fun cachedSearchArtistCards(): Map<Long, ArtistCard> {
        return (_uiState.value.globalArtists.associateBy { it.id } +
            _uiState.value.libraryArtists.associateBy { it.id } +
            artistDetailCache.values.map { it.artist }.associateBy { it.id })
    }

    /**
     * The cover of the release selected when the response arrives is applied before caching; if
     * none is selected the detail is cached as received.
     */
    private fun loadReleaseDetail(releaseId: Long) {
        viewModelScope.launch {
            _uiState.value = _uiState.value.copy(isReleaseDetailLoading = true, releaseDetailError = null)
            playerRepository.getReleaseDetail(releaseId)
                .onSuccess { detail ->
                    val detailWithArtwork =
                        _uiState.value.selectedRelease
                            ?.let { release -> detail.withPreferredReleaseArtwork(release) }
                            ?: detail
                    releaseDetailCache[releaseId] = detailWithArtwork
                    _uiState.value =
                        _uiState.value.copy(
                            selectedRelease = detailWithArtwork.release,
                            releaseDetail = detailWithArtwork,
                            isReleaseDetailLoading = false,
                            releaseDetailError = null,
                        )
                }
                .onFailure { error ->
                    _uiState.value =
                        _uiState.value.copy(
                            isReleaseDetailLoading = false,
                            releaseDetailError = error.message ?: "Unable to load release",
                        )
                }
        }
    }

    /**
     * A successful load also refreshes this playlist's preview covers.
     */
    private fun loadPlaylistDetail(playlistId: Long) {
        viewModelScope.launch {
            _uiState.value = _uiState.value.copy(isPlaylistDetailLoading = true, playlistDetailError = null)
            playerRepository.getPlaylistDetail(playlistId)
                .onSuccess { detail ->
                    playlistDetailCache[playlistId] = detail
                    _uiState.value =
                        _uiState.value.copy(
                            selectedPlaylist = detail.playlist,
                            playlistDetail = detail,
                            isPlaylistDetailLoading = false,
                            playlistDetailError = null,
                        )
                    setPlaylistPreviewCoverUrls(
                        playlistId = playlistId,
                        coverUrls = detail.previewCoverUrls(),
                    )
                }
                .onFailure { error ->
                    _uiState.value =
                        _uiState.value.copy(
                            isPlaylistDetailLoading = false,
                            playlistDetailError = error.message ?: "Unable to load playlist",
                        )
                }
        }
    }

    /**
     * Only the three detail caches are emptied; the detail currently held in the state stays until
     * something reloads it.
     */
    internal fun clearModeSensitiveCaches() {
        artistDetailCache.clear()
        releaseDetailCache.clear()
        playlistDetailCache.clear()
    }

    /**
     * Only the most specific visible content reloads: an open playlist first, then a release, an
     * artist, the current search results, and finally the playlist list. Cancelling the old job
     * stops only a search running inside it, because the detail and list loads start coroutines of
     * their own.
     */
    internal fun refreshVisibleContentForOfflineMode() {
        offlineModeRefreshJob?.cancel()
        offlineModeRefreshJob =
            viewModelScope.launch {
                val state = _uiState.value
                when {
                    state.selectedPlaylist != null -> loadPlaylistDetail(state.selectedPlaylist.id)
                    state.selectedRelease != null -> loadReleaseDetail(state.selectedRelease.id)
                    state.selectedArtist != null -> loadArtistDetail(state.selectedArtist.id)
                    state.searchQuery.isNotBlank() && state.searchResults != null -> {
                        searchJob?.cancel()
                        search(state.searchQuery)
                    }
                    state.playlists.isNotEmpty() -> loadPlaylists()
                }
            }
    }

    // Restarting the delayed job coalesces bursts of download changes into one refresh.
    internal fun scheduleOfflineDownloadRefresh() {
        offlineDownloadRefreshJob?.cancel()
        offlineDownloadRefreshJob =
            viewModelScope.launch {
                delay(350)
                refreshAfterOfflineLibraryChange()
            }
    }

    /**
     * Caches and preview covers are dropped, so previews are fetched again when next requested.
     * The liked ids are reloaded, then either the open playlist or the playlist list, plus any
     * open artist and release.
     */
    private fun refreshAfterOfflineLibraryChange() {
        clearModeSensitiveCaches()
        _uiState.value =
            _uiState.value.copy(
                playlistPreviewCoverUrls = emptyMap(),
                loadingPlaylistPreviewIds = emptySet(),
            )
        loadLikedTrackIds()
        if (_uiState.value.selectedPlaylist != null) {
            _uiState.value.selectedPlaylist?.id?.let { playlistId -> loadPlaylistDetail(playlistId) }
        } else {
            loadPlaylists()
        }
        _uiState.value.selectedArtist?.id?.let { artistId -> loadArtistDetail(artistId) }
        _uiState.value.selectedRelease?.id?.let { releaseId -> loadReleaseDetail(releaseId) }
    }

    /**
     * Timing values are in milliseconds; the other constants are page sizes and limits used by the
     * methods above.
     */
    private companion object {
        const val ARTIST_PAGE_SIZE = 60
        const val CONNECTED_COMMAND_ID_CACHE_SIZE = 128
        const val CONNECTED_DEVICES_POLL_MS = 750L
        const val JAM_INVITE_SEARCH_DEBOUNCE_MS = 250L
        const val PLAYER_VIEW_MODEL_TAG = "PlayerViewModel"
        const val SEARCH_ARTIST_IMAGE_LIMIT = 12
        const val SEARCH_DEBOUNCE_MS = 300L
        const val SEARCH_LIMIT = 30
    }
}

/**
 * Returns null when no track is loaded or the queue is empty. A negative index becomes 0, and
 * times go from milliseconds to seconds, e.g. positionMs 90500 becomes 90.5.
 */
internal fun AudioPlaybackState.toConnectedPlaybackState(): ConnectedPlaybackState? {
    if (currentTrack == null || queue.isEmpty()) return null
    return ConnectedPlaybackState(
        track = currentTrack,
        tracks = queue,
        index = currentIndex.coerceAtLeast(0),
        positionSeconds = positionMs / 1_000.0,
        durationSeconds = durationMs / 1_000.0,
        paused = !isPlaying,
        shuffle = shuffle,
        repeatMode = repeatMode,
        volume = ANDROID_CONNECTED_VOLUME
    )
}

/**
 * Uses the jam whose id matches currentJamId, or else the first active jam; true only when the
 * user is a member but not its owner, and false when no jam is found.
 */
internal fun ConnectedDevicesState.isControllingRemoteJam(): Boolean {
    val jam = jams.find { it.id == currentJamId } ?: jams.find { it.isActive }
    return jam?.isMember == true && !jam.isOwner
}

/**
 * True only when this device is not active, not following a remote jam, and remote playback is not
 * actively playing; an unknown remote state counts as not playing.
 */
internal fun ConnectedDevicesState.shouldCurrentDeviceBecomeActiveOnStartup(): Boolean {
    if (isCurrentDeviceActive || isControllingRemoteJam()) return false
    return remotePlaybackState?.isActivelyPlaying() != true
}

/**
 * Playing means not paused and having a track or a non-empty queue.
 */
private fun ConnectedPlaybackState.isActivelyPlaying(): Boolean {
    return !paused && (track != null || tracks.isNotEmpty())
}

/**
 * The id -1 or a kind of "likes" in any letter case marks the likes playlist.
 */
internal fun PlaylistCard.isLikesPlaylist(): Boolean {
    return id == -1L || kind.equals("likes", ignoreCase = true)
}

/**
 * The likes playlist can never be deleted, even when isOwn is true.
 */
internal fun PlaylistCard.canDeleteUserPlaylist(): Boolean {
    return isOwn && !isLikesPlaylist()
}

/**
 * Keeps non-blank cover URLs in track order, without duplicates, at most 4.
 */
internal fun PlaylistDetail.previewCoverUrls(): List<String> {
    return tracks.mapNotNull { track -> track.coverUrl?.takeIf { it.isNotBlank() } }
        .distinct()
        .take(PLAYLIST_PREVIEW_IMAGE_LIMIT)
}

/**
 * setPlaylistPreviewCoverUrls applies this limit again to whatever list it receives.
 */
private const val PLAYLIST_PREVIEW_IMAGE_LIMIT = 4

/** Volume reported for this device in the connected playback state. */
private const val ANDROID_CONNECTED_VOLUME = 1.0

/**
 * Each artist card whose id is in the map is replaced and the others are kept; an empty map
 * returns this same instance.
 */
internal fun SearchResults.withArtistCards(artistCards: Map<Long, ArtistCard>): SearchResults {
    if (artistCards.isEmpty()) return this
    return copy(
        artistMatches = artistMatches.map { artistCards[it.id] ?: it },
        trackArtists = trackArtists.map { artistCards[it.id] ?: it }
    )
}

/**
 * Matching ignores case, so "ALL" gives "one"; any unknown value resets to "off".
 */
internal fun String.nextPlaybackRepeatMode(): String {
    return when (lowercase()) {
        "off" -> "all"
        "all" -> "one"
        else -> "off"
    }
}

/**
 * Only CR and LF are removed, e.g. "a\r\nb" becomes "ab"; other whitespace stays.
 */
internal fun String.withoutLineBreaks(): String = replace("\r", "").replace("\n", "")

/**
 * Returns the detail unchanged when the preferred card has no cover or belongs to another release.
 * Otherwise the header takes the preferred cover, and tracks with no cover or with one matching
 * the old release cover take it too; a track with its own distinct artwork keeps it.
 */
internal fun ReleaseDetail.withPreferredReleaseArtwork(preferred: ReleaseCard): ReleaseDetail {
    val preferredArtwork = preferred.coverUrl?.takeIf { it.isNotBlank() } ?: return this
    if (release.id != preferred.id) return this

    val previousReleaseArtwork = release.coverUrl
    val headerRelease = release.copy(coverUrl = preferredArtwork)
    val mediaTracks = tracks.map { track ->
        if (track.coverUrl.isNullOrBlank() || track.coverUrl.sameMediaImageResource(previousReleaseArtwork)) {
            track.copy(coverUrl = preferredArtwork)
        } else {
            track
        }
    }
    return copy(release = headerRelease, tracks = mediaTracks)
}

/**
 * Scans the entries in order and returns the first bitmap whose URL maps to the same canonical
 * resource, or null.
 */
internal fun Map<String, Bitmap>.findEquivalentMediaImage(url: String): Bitmap? {
    val requestedResource = url.canonicalMediaImageResource()
    return entries.firstOrNull { (candidateUrl, _) ->
        candidateUrl.canonicalMediaImageResource() == requestedResource
    }?.value
}

/**
 * Blank or null on either side gives false, so two missing covers never count as the same image.
 */
private fun String?.sameMediaImageResource(other: String?): Boolean {
    if (isNullOrBlank() || other.isNullOrBlank()) return false
    return canonicalMediaImageResource() == other.canonicalMediaImageResource()
}
