/*
 * Builds the player API URLs by appending a fixed path to a server base URL normalized by
 * toServerBaseUrl, so callers can pass the full address to Retrofit through @Url. No state is
 * held, and every method is a plain string concatenation. Numeric ids are written into the path in
 * decimal.
 */
package cy.hexor.furumi.data.remote

import javax.inject.Inject
import javax.inject.Singleton

/** Full player API URLs for a server base URL; Retrofit receives them through @Url. */
@Singleton
class PlayerEndpoints @Inject constructor() {
    fun offlineManifest(baseUrl: String): String = url(baseUrl, "/api/offline/manifest")
    fun tracksByIds(baseUrl: String): String = url(baseUrl, "/api/tracks/by-ids")
    fun artists(baseUrl: String): String = url(baseUrl, "/api/artists")
    /**
     * For example, artistId 42 gives /api/artists/42 under the base URL.
     */
    fun artistDetail(baseUrl: String, artistId: Long): String = url(baseUrl, "/api/artists/$artistId")
    fun releaseDetail(baseUrl: String, releaseId: Long): String = url(baseUrl, "/api/releases/$releaseId")
    fun search(baseUrl: String): String = url(baseUrl, "/api/search")
    fun history(baseUrl: String): String = url(baseUrl, "/api/history")
    /**
     * Returns exactly the URL that history returns.
     */
    fun recordHistory(baseUrl: String): String = history(baseUrl)
    fun likes(baseUrl: String): String = url(baseUrl, "/api/likes")
    fun likesToggle(baseUrl: String, trackId: Long): String = url(baseUrl, "/api/likes/$trackId/toggle")
    fun playlists(baseUrl: String): String = url(baseUrl, "/api/playlists")
    fun playlistDetail(baseUrl: String, playlistId: Long): String = url(baseUrl, "/api/playlists/$playlistId")
    fun addPlaylistTracks(baseUrl: String, playlistId: Long): String =
        url(baseUrl, "/api/playlists/$playlistId/tracks")

    /** The link shown to the user, not an API call. */
    fun shareTrack(baseUrl: String, trackId: Long): String = url(baseUrl, "/share/tracks/$trackId")
    fun devicesPoll(baseUrl: String): String = url(baseUrl, "/api/devices/poll")
    fun devicesActive(baseUrl: String): String = url(baseUrl, "/api/devices/active")
    fun devicesCommand(baseUrl: String): String = url(baseUrl, "/api/devices/command")
    fun jams(baseUrl: String): String = url(baseUrl, "/api/jams")
    fun jamsJoin(baseUrl: String): String = url(baseUrl, "/api/jams/join")
    fun jamsLeave(baseUrl: String): String = url(baseUrl, "/api/jams/leave")
    fun jamsUsers(baseUrl: String): String = url(baseUrl, "/api/jams/users")
    fun jamsInvite(baseUrl: String): String = url(baseUrl, "/api/jams/invite")

    private fun url(baseUrl: String, path: String): String = baseUrl.toServerBaseUrl() + path
}
