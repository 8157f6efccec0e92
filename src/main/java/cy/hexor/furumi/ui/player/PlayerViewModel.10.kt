package cy.hexor.furumi.ui.player

import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import cy.hexor.furumi.domain.model.ArtistDetail
import cy.hexor.furumi.domain.model.SearchResults
import cy.hexor.furumi.domain.repository.PlayerRepository
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.launch

class PlayerViewModel(
    private val playerRepository: PlayerRepository
) : ViewModel() {
    private val _uiState = MutableStateFlow(PlayerUiState())
    private val artistDetailCache = mutableMapOf<Long, ArtistDetail>()

    private fun loadLibraryArtists(page: Int, append: Boolean) {
        viewModelScope.launch {
            _uiState.value = if (append) {
                _uiState.value.copy(
                    isLoadingMoreLibraryArtists = true,
                    libraryArtistsError = null
                )
            } else {
                // A fresh load assumes more pages until the response says otherwise, and clears
                // any leftover append spinner.
                _uiState.value.copy(
                    libraryArtistsHasMore = true,
                    isLoadingLibraryArtists = true,
                    isLoadingMoreLibraryArtists = false,
                    libraryArtistsError = null
                )
            }
            val result = playerRepository.getArtists(page, 60, true)
            result.onSuccess { artists ->
                val current = if (append) _uiState.value.libraryArtists else emptyList()
                _uiState.value = _uiState.value.copy(
                    libraryArtists = (current + artists.items).distinctBy { it.id },
                    libraryArtistsTotal = artists.total,
                    libraryArtistsPage = artists.page,
                    libraryArtistsHasMore = artists.hasMore,
                    isLoadingLibraryArtists = false,
                    isLoadingMoreLibraryArtists = false,
                    libraryArtistsError = null
                )
            }.onFailure {
                _uiState.value = _uiState.value.copy(
                    isLoadingLibraryArtists = false,
                    isLoadingMoreLibraryArtists = false,
                    libraryArtistsError = it.message ?: "Unable to load library artists"
                )
            }
        }
    }

    private suspend fun search(query: String) {
        // Bail out when a newer query has replaced this one or the query is blank, so stale or
        // empty searches never hit the repository.
        if (query != _uiState.value.searchQuery || query.isBlank()) return
        _uiState.value = _uiState.value.copy(
            isSearching = true,
            searchError = null
        )
        val result = playerRepository.search(query, 30)
        result.onSuccess { results ->
            if (query != _uiState.value.searchQuery) return@onSuccess
            // Cached artist details fill in cards at once. The missing ones are fetched after the
            // results are published.
            val searchResults = results.withArtistCards(cachedSearchArtistCards())
            _uiState.value = _uiState.value.copy(
                searchResults = searchResults,
                isSearching = false,
                searchError = null
            )
            loadMissingSearchArtistImages(query, searchResults)
        }.onFailure {
            if (query != _uiState.value.searchQuery) return@onFailure
            _uiState.value = _uiState.value.copy(
                isSearching = false,
                searchError = it.message ?: "Unable to search"
            )
        }
    }

    private fun loadArtistDetail(artistId: Long) {
        viewModelScope.launch {
            _uiState.value = _uiState.value.copy(
                isLoadingArtistDetail = true,
                artistError = null
            )
            playerRepository.getArtistDetail(artistId).onSuccess { detail ->
                artistDetailCache[artistId] = detail
                _uiState.value = _uiState.value.copy(
                    selectedArtist = detail.artist,
                    artistDetail = detail,
                    isLoadingArtistDetail = false,
                    artistError = null
                )
            }.onFailure {
                _uiState.value = _uiState.value.copy(
                    isLoadingArtistDetail = false,
                    artistError = it.message ?: "Unable to load artist"
                )
            }
        }
    }

    // Fetches details for up to 12 search artists that have no image and are not cached yet.
    private fun loadMissingSearchArtistImages(query: String, results: SearchResults) {
        // Artists already in the detail cache or in globalArtists are treated as known and are not
        // fetched again.
        val cachedArtistIds = artistDetailCache.keys + _uiState.value.globalArtists.map { it.id }
        val missingArtists = (results.artistMatches + results.trackArtists)
            .asSequence()
            .filter { it.imageUrl.isNullOrBlank() }
            .distinctBy { it.id }
            .filter { it.id !in cachedArtistIds }
            .take(12)
            .toList()

        // Each artist is fetched in its own coroutine, so one slow or failed request does not hold
        // back the others. A failure leaves that card unchanged.
        missingArtists.forEach { artist ->
            viewModelScope.launch {
                playerRepository.getArtistDetail(artist.id).onSuccess { detail ->
                    artistDetailCache[artist.id] = detail
                    // The detail is cached even when the query has moved on, so a later search can
                    // reuse it without refetching.
                    if (query != _uiState.value.searchQuery) return@onSuccess
                    val currentResults = _uiState.value.searchResults ?: return@onSuccess
                    _uiState.value = _uiState.value.copy(
                        searchResults = currentResults.withArtistCards(mapOf(detail.artist.id to detail.artist))
                    )
                }
            }
        }
    }
}
