package cy.hexor.furumi.ui.player

import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import cy.hexor.furumi.data.remote.AppClientInfo
import cy.hexor.furumi.data.repository.MediaImageLoader
import cy.hexor.furumi.domain.model.ArtistCard
import cy.hexor.furumi.domain.model.ArtistDetail
import cy.hexor.furumi.domain.model.PlaylistCard
import cy.hexor.furumi.domain.model.PlaylistDetail
import cy.hexor.furumi.domain.model.ReleaseCard
import cy.hexor.furumi.domain.model.ReleaseDetail
import cy.hexor.furumi.domain.repository.AuthRepository
import cy.hexor.furumi.domain.repository.PlayerRepository
import cy.hexor.furumi.playback.PlaybackController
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

class PlayerViewModel @Inject constructor(
    private val authRepository: AuthRepository,
    private val playerRepository: PlayerRepository,
    private val mediaImageLoader: MediaImageLoader,
    private val playbackController: PlaybackController,
    appClientInfo: AppClientInfo
) : ViewModel() {
    /**
     * A signed-in session supplies the user name and server URL. Without one, the saved server URL
     * is used, or an empty string if none was saved.
     */
    private val _uiState = MutableStateFlow(
        authRepository.currentSession?.let { session ->
            PlayerUiState(
                userName = session.user.name,
                serverBaseUrl = session.serverBaseUrl,
                versionName = appClientInfo.version
            )
        } ?: PlayerUiState(
            serverBaseUrl = authRepository.savedServerUrl.orEmpty(),
            versionName = appClientInfo.version
        )
    )
    val uiState: StateFlow<PlayerUiState> = _uiState.asStateFlow()

    private var offlineModeRefreshJob: Job? = null

    private var offlineDownloadRefreshJob: Job? = null
    private var jamInviteSearchJob: Job? = null
    /**
     * Keyed by id, so reopening a card shows stored detail instead of loading again.
     */
    private val artistDetailCache = mutableMapOf<Long, ArtistDetail>()
    private val releaseDetailCache = mutableMapOf<Long, ReleaseDetail>()
    private val playlistDetailCache = mutableMapOf<Long, PlaylistDetail>()
    private var hasResolvedStartupActiveDevice = false
    private var shouldClaimActiveDeviceOnReconnect = false
    private var wasCurrentDeviceActive = false
    private var wasControllingRemoteJam = false
    /**
     * Bounded by CONNECTED_COMMAND_ID_CACHE_SIZE (128) in the companion object.
     */
    private val handledConnectedCommandIds = ArrayDeque<String>()
    private val handledConnectedCommandIdSet = mutableSetOf<String>()

    /**
     * Replay is zero, so late collectors never see old events. The single extra buffer slot lets
     * tryEmit succeed once while a collector is still busy.
     */
    private val _shareEvent = MutableSharedFlow<String>(extraBufferCapacity = 1)

    val shareEvent: SharedFlow<String> = _shareEvent.asSharedFlow()

    private val _messageEvent = MutableSharedFlow<String>(extraBufferCapacity = 1)

    val messageEvent: SharedFlow<String> = _messageEvent.asSharedFlow()

    init {
        loadGlobalArtistsIfNeeded()
        observeOfflineState()
        observeOfflineDownloadQueue()
        observePlayback()
        loadLikedTrackIds()
        startConnectedDevicesPolling()
        // Each play reported by the controller is forwarded to listening history.
        playbackController.onTrackPlayReported = { trackId, startedAt, durationSeconds, isComplete ->
            reportListeningHistory(trackId, startedAt, durationSeconds, isComplete)
        }
    }

    fun loadGlobalArtistsIfNeeded() {
        val state = _uiState.value
        // Loads page 1 only when nothing is listed and no load is running, so repeated calls never
        // start duplicate first-page requests.
        if (state.globalArtists.isEmpty() && !state.isGlobalArtistsLoading && !state.isGlobalArtistsLoadingMore) {
            loadGlobalArtists(page = 1, append = false)
        }
    }

    fun retryGlobalArtists() {
        // Unlike the IfNeeded variant, this always reloads page 1, even with artists already
        // listed.
        loadGlobalArtists(page = 1, append = false)
    }

    fun loadMoreGlobalArtists() {
        val state = _uiState.value
        // Skips the request when the last page was reached or any load is running. After page 2
        // this requests page 3 and appends.
        if (!state.globalArtistsHasMore || state.isGlobalArtistsLoading || state.isGlobalArtistsLoadingMore) return
        loadGlobalArtists(page = state.globalArtistsPage + 1, append = true)
    }

    fun loadLibraryArtistsIfNeeded() {
        val state = _uiState.value
        if (state.libraryArtists.isEmpty() && !state.isLibraryArtistsLoading && !state.isLibraryArtistsLoadingMore) {
            loadLibraryArtists(page = 1, append = false)
        }
    }

    fun retryLibraryArtists() {
        loadLibraryArtists(page = 1, append = false)
    }

    fun loadMoreLibraryArtists() {
        val state = _uiState.value
        if (!state.libraryArtistsHasMore || state.isLibraryArtistsLoading || state.isLibraryArtistsLoadingMore) return
        loadLibraryArtists(page = state.libraryArtistsPage + 1, append = true)
    }

    fun loadLibraryIfNeeded() {
        loadPlaylistsIfNeeded()
        loadLibraryArtistsIfNeeded()
    }

    private var searchJob: Job? = null

    fun onSearchQueryChange(query: String) {
        // Line breaks are stripped before the query is stored or searched.
        val sanitizedQuery = query.withoutLineBreaks()
        _uiState.value = _uiState.value.copy(
            searchQuery = sanitizedQuery,
            searchErrorMessage = null
        )

        // Drops any pending debounced search so an older query does not run after a newer one.
        searchJob?.cancel()

        // A blank query clears results and never calls the endpoint.
        if (sanitizedQuery.isBlank()) {
            _uiState.value = _uiState.value.copy(
                searchResults = null,
                isSearchLoading = false,
                searchErrorMessage = null
            )
            return
        }

        // Debounce typing before hitting the search endpoint
        searchJob = viewModelScope.launch {
            // Each keystroke restarts this 300 ms wait, so only a pause in typing triggers a
            // search.
            delay(SEARCH_DEBOUNCE_MS)
            search(sanitizedQuery)
        }
    }

    fun retrySearch() {
        val query = _uiState.value.searchQuery
        if (query.isBlank()) return
        searchJob?.cancel()
        // Retry skips the debounce and searches the stored query at once.
        searchJob = viewModelScope.launch { search(query) }
    }

    fun openArtist(artist: ArtistCard) {
        val cachedDetail = artistDetailCache[artist.id]
        _uiState.value = _uiState.value.copy(
            selectedArtist = cachedDetail?.artist ?: artist,
            selectedArtistDetail = cachedDetail,
            isArtistDetailLoading = cachedDetail == null,
            artistDetailErrorMessage = null
        )
        // Used as a statement: a detail load starts only on a cache miss.
        cachedDetail ?: loadArtistDetail(artist.id)
    }

    /**
     * Release selection is cleared too, so no release detail stays open after its artist closes.
     */
    fun closeArtistDetail() {
        _uiState.value = _uiState.value.copy(
            selectedArtist = null,
            selectedArtistDetail = null,
            isArtistDetailLoading = false,
            artistDetailErrorMessage = null,
            selectedRelease = null,
            selectedReleaseDetail = null,
            isReleaseDetailLoading = false,
            releaseDetailErrorMessage = null
        )
    }

    fun retryArtistDetail() {
        val artist = _uiState.value.selectedArtist ?: return
        loadArtistDetail(artist.id)
    }

    fun openRelease(release: ReleaseCard) {
        // A cached release is passed through withPreferredReleaseArtwork with the card being
        // opened, not shown exactly as stored.
        val cachedDetail = releaseDetailCache[release.id]
            ?.let { detail -> detail.withPreferredReleaseArtwork(release) }
        _uiState.value = _uiState.value.copy(
            selectedRelease = cachedDetail?.release ?: release,
            selectedReleaseDetail = cachedDetail,
            isReleaseDetailLoading = cachedDetail == null,
            releaseDetailErrorMessage = null
        )
        cachedDetail ?: loadReleaseDetail(release.id)
    }

    /**
     * Only release fields are reset; an open artist stays selected.
     */
    fun closeReleaseDetail() {
        _uiState.value = _uiState.value.copy(
            selectedRelease = null,
            selectedReleaseDetail = null,
            isReleaseDetailLoading = false,
            releaseDetailErrorMessage = null
        )
    }

    fun openPlaylist(playlist: PlaylistCard) {
        val cachedDetail = playlistDetailCache[playlist.id]
        _uiState.value = _uiState.value.copy(
            selectedPlaylist = cachedDetail?.playlist ?: playlist,
            selectedPlaylistDetail = cachedDetail,
            isPlaylistDetailLoading = cachedDetail == null,
            playlistDetailErrorMessage = null
        )
        cachedDetail ?: loadPlaylistDetail(playlist.id)
    }

    fun closePlaylistDetail() {
        _uiState.value = _uiState.value.copy(
            selectedPlaylist = null,
            selectedPlaylistDetail = null,
            isPlaylistDetailLoading = false,
            playlistDetailErrorMessage = null
        )
    }

    fun retryPlaylistDetail() {
        val playlist = _uiState.value.selectedPlaylist ?: return
        loadPlaylistDetail(playlist.id)
    }

    fun retryReleaseDetail() {
        val release = _uiState.value.selectedRelease ?: return
        loadReleaseDetail(release.id)
    }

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
