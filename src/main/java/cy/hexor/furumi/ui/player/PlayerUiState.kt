/*
 * Holds the whole player screen state as one immutable value. It covers the session, listening
 * history, two paged artist lists, search, artist, release and playlist details, cached images,
 * playback, liked tracks, playlists, offline downloads, connected devices and jam invites. Every
 * property has a default, so PlayerUiState() is already a complete starting state. Because it is a
 * data class, an update is made with copy(), which replaces only the named properties and carries
 * the rest over, and equality compares every property.
 */
package cy.hexor.furumi.ui.player

import android.graphics.Bitmap
import cy.hexor.furumi.domain.model.ArtistCard
import cy.hexor.furumi.domain.model.ArtistDetail
import cy.hexor.furumi.domain.model.ConnectedDevicesState
import cy.hexor.furumi.domain.model.ConnectedJamUser
import cy.hexor.furumi.domain.model.ListeningHistoryItem
import cy.hexor.furumi.domain.model.OfflineState
import cy.hexor.furumi.domain.model.PlaylistCard
import cy.hexor.furumi.domain.model.PlaylistDetail
import cy.hexor.furumi.domain.model.ReleaseCard
import cy.hexor.furumi.domain.model.ReleaseDetail
import cy.hexor.furumi.domain.model.SearchResults
import cy.hexor.furumi.playback.AudioPlaybackState

/**
 * Most features share one shape: a value, a loading flag, and a nullable error string that is null
 * when there is no error. The global and library artist lists also keep a total, a page and a
 * hasMore flag. Page starts at 0 and hasMore starts true, so a fresh state reports more data
 * before any page is loaded. The separate loading-more flag lets a follow-up page load be told
 * apart from a first load. Collections default to empty rather than null, while selections and
 * details default to null. Images use two properties: mediaImages keeps each finished Bitmap under
 * its string key, and loadingMediaImageUrls holds the keys still being fetched.
 */
data class PlayerUiState(
    val userName: String = "Listener",
    val appVersion: String = "",
    val serverUrl: String = "",
    val isLoggingOut: Boolean = false,
    val isLoggedOut: Boolean = false,
    val isListeningHistoryVisible: Boolean = false,
    val isListeningHistoryLoading: Boolean = false,
    val listeningHistory: List<ListeningHistoryItem> = emptyList(),
    val listeningHistoryTotal: Long = 0L,
    val listeningHistoryError: String? = null,
    val globalArtists: List<ArtistCard> = emptyList(),
    val globalArtistsTotal: Long = 0L,
    val globalArtistsPage: Int = 0,
    val globalArtistsHasMore: Boolean = true,
    val isGlobalArtistsLoading: Boolean = false,
    val isGlobalArtistsLoadingMore: Boolean = false,
    val globalArtistsError: String? = null,
    val libraryArtists: List<ArtistCard> = emptyList(),
    val libraryArtistsTotal: Long = 0L,
    val libraryArtistsPage: Int = 0,
    val libraryArtistsHasMore: Boolean = true,
    val isLibraryArtistsLoading: Boolean = false,
    val isLibraryArtistsLoadingMore: Boolean = false,
    val libraryArtistsError: String? = null,
    val searchQuery: String = "",
    val searchResults: SearchResults? = null,
    val isSearchLoading: Boolean = false,
    val searchError: String? = null,
    val selectedArtist: ArtistCard? = null,
    val artistDetail: ArtistDetail? = null,
    val isArtistDetailLoading: Boolean = false,
    val artistDetailError: String? = null,
    val selectedRelease: ReleaseCard? = null,
    val releaseDetail: ReleaseDetail? = null,
    val isReleaseDetailLoading: Boolean = false,
    val releaseDetailError: String? = null,
    val mediaImages: Map<String, Bitmap> = emptyMap(),
    val loadingMediaImageUrls: Set<String> = emptySet(),
    val playback: AudioPlaybackState = AudioPlaybackState(),
    val likedTrackIds: Set<Long> = emptySet(),
    val playlists: List<PlaylistCard> = emptyList(),
    val isPlaylistsLoading: Boolean = false,
    val playlistsError: String? = null,
    val playlistPreviewCoverUrls: Map<Long, List<String>> = emptyMap(),
    val loadingPlaylistPreviewIds: Set<Long> = emptySet(),
    val isCreatingPlaylist: Boolean = false,
    val playlistCreateError: String? = null,
    val isDeletingPlaylist: Boolean = false,
    val playlistDeleteError: String? = null,
    val offlineDownloadedTrackIds: Set<Long> = emptySet(),
    val offlineDownloadingTrackIds: Set<Long> = emptySet(),
    val offlineDownloadingPlaylistIds: Set<Long> = emptySet(),
    val offlineDownloadError: String? = null,
    val selectedPlaylist: PlaylistCard? = null,
    val playlistDetail: PlaylistDetail? = null,
    val isPlaylistDetailLoading: Boolean = false,
    val playlistDetailError: String? = null,
    val connectedDevicesState: ConnectedDevicesState? = null,
    val connectedDevicesError: String? = null,
    val jamInviteQuery: String = "",
    val jamInviteUsers: List<ConnectedJamUser> = emptyList(),
    val isJamInviteSearchLoading: Boolean = false,
    val offlineState: OfflineState = OfflineState()
)
