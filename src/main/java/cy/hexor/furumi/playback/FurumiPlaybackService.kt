package cy.hexor.furumi.playback

import androidx.media3.datasource.DataSourceBitmapLoader
import androidx.media3.datasource.DefaultDataSource
import androidx.media3.datasource.okhttp.OkHttpDataSource
import androidx.media3.session.MediaSession
import dagger.hilt.android.AndroidEntryPoint
import okhttp3.OkHttpClient
import javax.inject.Inject

/**
 * Keeps playback going in the background: a media session on the shared controller's player, whose
 * media notification and foreground state MediaSessionService manages. Artwork is loaded through
 * the authenticated client.
 */
@AndroidEntryPoint
class FurumiPlaybackService : Hilt_FurumiPlaybackService() {
    @Inject lateinit var playbackController: PlaybackController
    @Inject lateinit var okHttpClient: OkHttpClient

    private var mediaSession: MediaSession? = null

    override fun onCreate() {
        super.onCreate()
        val bitmapLoader = DataSourceBitmapLoader(
            DataSourceBitmapLoader.DEFAULT_EXECUTOR_SERVICE.get(),
            DefaultDataSource.Factory(this, OkHttpDataSource.Factory(okHttpClient)),
        )
        mediaSession = MediaSession.Builder(this, playbackController.player)
            .setBitmapLoader(bitmapLoader)
            .build()
            // Added here too, so the notification shows when the controller starts the service
            // without any media controller binding to it.
            .also(::addSession)
    }

    override fun onGetSession(controllerInfo: MediaSession.ControllerInfo): MediaSession? = mediaSession

    override fun onDestroy() {
        // The player belongs to the app-wide controller, which the view model keeps using.
        mediaSession?.release()
        mediaSession = null
        super.onDestroy()
    }
}
