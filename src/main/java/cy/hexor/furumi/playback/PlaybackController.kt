/*
 * Wraps one ExoPlayer that plays a queue of TrackCards, republishes its state as a StateFlow and
 * reports each listen through onTrackPlayReported. Each queue method changes the private queue
 * list and the player's media items together, so an index means the same track in both and publish
 * can look tracks up by the player's index. A player listener does four things: it publishes after
 * each event batch, runs a half-second ticker while playing, measures listening time in the report
 * fields and starts the background service when playback begins.
 */
package cy.hexor.furumi.playback

import android.content.Context
import android.content.Intent
import android.net.Uri
import android.os.Handler
import android.os.Looper
import android.os.SystemClock
import androidx.media3.common.AudioAttributes
import androidx.media3.common.C
import androidx.media3.common.MediaItem
import androidx.media3.common.MediaMetadata
import androidx.media3.common.Player
import androidx.media3.datasource.DefaultDataSource
import androidx.media3.datasource.okhttp.OkHttpDataSource
import androidx.media3.exoplayer.ExoPlayer
import androidx.media3.exoplayer.source.DefaultMediaSourceFactory
import cy.hexor.furumi.domain.model.ConnectedPlaybackState
import cy.hexor.furumi.domain.model.TrackCard
import dagger.hilt.android.qualifiers.ApplicationContext
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import okhttp3.OkHttpClient
import javax.inject.Inject
import javax.inject.Singleton

/**
 * The app-wide player, shared by the view model and FurumiPlaybackService. Streams go through the
 * authenticated client; cached tracks carry file:// stream URLs. Tracks without a stream URL are
 * left out of the queue. All calls are made on the main thread.
 */
@Singleton
class PlaybackController @Inject constructor(
    @ApplicationContext private val context: Context,
    okHttpClient: OkHttpClient,
) {
    /**
     * The true flag lets the player manage audio focus, and unplugging headphones pauses it. The
     * main looper matches the handler below, so player callbacks and the ticker share one thread.
     */
    val player: ExoPlayer = ExoPlayer.Builder(context)
        .setMediaSourceFactory(DefaultMediaSourceFactory(DefaultDataSource.Factory(context, OkHttpDataSource.Factory(okHttpClient))))
        .setAudioAttributes(
            AudioAttributes.Builder().setUsage(C.USAGE_MEDIA).setContentType(C.AUDIO_CONTENT_TYPE_MUSIC).build(),
            true,
        )
        .setHandleAudioBecomingNoisy(true)
        .setLooper(Looper.getMainLooper())
        .build()

    private val _state = MutableStateFlow(AudioPlaybackState())
    val state: StateFlow<AudioPlaybackState> = _state.asStateFlow()

    /** Called once per played track: track id, start time (epoch ms), seconds listened, completed. */
    var onTrackPlayReported: ((Long, Long, Int, Boolean) -> Unit)? = null

    // Kept in step with the player's media items, one entry per item.
    private var queue: List<TrackCard> = emptyList()

    /**
     * These fields describe the play being measured. reportTrackId is null when there is none.
     * reportStartedAt is the wall-clock epoch ms for the report. listenedMs sums finished
     * stretches. playingSince is the elapsedRealtime when the running stretch began, and 0 while
     * not playing.
     */
    private var reportTrackId: Long? = null
    private var reportStartedAt = 0L
    private var listenedMs = 0L
    private var playingSince = 0L

    private val handler = Handler(Looper.getMainLooper())
    /**
     * Republishes so the position moves on screen. It stops rescheduling once the player stops,
     * and onIsPlayingChanged posts it again on the next start.
     */
    private val ticker = object : Runnable {
        override fun run() {
            publish()
            if (player.isPlaying) handler.postDelayed(this, POSITION_UPDATE_MS)
        }
    }

    init {
        player.addListener(object : Player.Listener {
            override fun onMediaItemTransition(mediaItem: MediaItem?, reason: Int) {
                // Auto and repeat transitions mean the previous item played to its end, so its
                // play counts as completed; seeks and queue changes report a partial listen.
                reportPlay(
                    reason == Player.MEDIA_ITEM_TRANSITION_REASON_AUTO ||
                        reason == Player.MEDIA_ITEM_TRANSITION_REASON_REPEAT,
                )
                // reportPlay has stopped the clock, so the new item is measured only if playback
                // goes on.
                if (player.isPlaying) beginListening()
            }

            override fun onIsPlayingChanged(isPlaying: Boolean) {
                if (isPlaying) {
                    beginListening()
                    startService()
                    handler.removeCallbacks(ticker)
                    handler.post(ticker)
                } else {
                    pauseListening()
                }
            }

            override fun onPlaybackStateChanged(playbackState: Int) {
                // Finishing the last item brings no transition, so its completed play is reported
                // here. If it was already reported, reportPlay finds no id and does nothing.
                if (playbackState == Player.STATE_ENDED) reportPlay(true)
            }

            override fun onEvents(player: Player, events: Player.Events) {
                publish()
            }
        })
    }

    fun playQueue(tracks: List<TrackCard>, startIndex: Int = 0) {
        setQueue(tracks, startIndex, 0L, true)
    }

    fun playTrack(track: TrackCard, queue: List<TrackCard>) {
        // An empty queue means this track alone, and a track missing from the queue is also played
        // alone. For example, queue [A, B, C] with B plays from index 1.
        val tracks = queue.ifEmpty { listOf(track) }
        val index = tracks.indexOfFirst { it.id == track.id }
        if (index < 0) playQueue(listOf(track)) else playQueue(tracks, index)
    }

    fun playConnectedState(state: ConnectedPlaybackState) {
        setOptions(state.shuffle, state.repeatMode)
        // A remote state without a track list falls back to its single track, or to none. The
        // index is clamped into range, 0 for an empty list, and seconds become ms, so 12.5 gives
        // 12500.
        val tracks = state.tracks.ifEmpty { listOfNotNull(state.track) }
        setQueue(
            tracks,
            state.index.coerceIn(0, (tracks.size - 1).coerceAtLeast(0)),
            (state.positionSeconds * 1000.0).toLong().coerceAtLeast(0L),
            !state.paused,
        )
    }

    fun togglePlayPause() {
        // A finished player keeps playWhenReady set, so without the ended check the button would
        // pause instead of replaying.
        if (player.playWhenReady && player.playbackState != Player.STATE_ENDED) pause() else resume()
    }

    fun pause() {
        player.pause()
    }

    fun resume() {
        if (queue.isEmpty()) return
        // IDLE follows a stop or a playback error, so the items are prepared again; an ended queue
        // restarts its current item from the beginning.
        if (player.playbackState == Player.STATE_IDLE) player.prepare()
        if (player.playbackState == Player.STATE_ENDED) player.seekTo(player.currentMediaItemIndex, 0L)
        player.play()
    }

    fun next() {
        if (player.hasNextMediaItem()) player.seekToNextMediaItem()
    }

    fun previous() {
        // Restarts the track when more than a few seconds have played, as media players do.
        player.seekToPrevious()
    }

    /** A null value leaves that setting as it is; repeat modes are "off", "all" and "one". */
    fun setOptions(shuffle: Boolean?, repeatMode: String?) {
        shuffle?.let { player.shuffleModeEnabled = it }
        repeatMode?.let {
            // Matching ignores case, and any other value turns repeat off.
            player.repeatMode = when (it.lowercase()) {
                "all" -> Player.REPEAT_MODE_ALL
                "one" -> Player.REPEAT_MODE_ONE
                else -> Player.REPEAT_MODE_OFF
            }
        }
    }

    fun seekToProgress(progress: Float) {
        // The published duration already falls back to the track's listed length, and with no
        // length known the seek is skipped. For example, 0.25 of 200000 ms seeks to 50000.
        val durationMs = _state.value.durationMs
        if (durationMs > 0L) player.seekTo((progress.coerceIn(0f, 1f) * durationMs).toLong())
    }

    fun seekToSeconds(seconds: Double) {
        player.seekTo((seconds * 1000.0).toLong().coerceAtLeast(0L))
    }

    fun clearQueue() {
        // The current listen is reported as not completed. Stop and clear then leave an empty,
        // idle player, which resume ignores until a queue is set.
        reportPlay(false)
        queue = emptyList()
        player.stop()
        player.clearMediaItems()
        publish()
    }

    fun moveQueueItem(fromIndex: Int, toIndex: Int) {
        if (fromIndex !in queue.indices || toIndex !in queue.indices) return
        // Removing and then inserting at toIndex matches moveMediaItem, so both lists stay
        // aligned; [A, B, C] moving 0 to 2 gives [B, C, A].
        queue = queue.toMutableList().apply { add(toIndex, removeAt(fromIndex)) }
        player.moveMediaItem(fromIndex, toIndex)
        publish()
    }

    fun removeQueueIndex(index: Int) {
        if (index !in queue.indices) return
        queue = queue.toMutableList().apply { removeAt(index) }
        player.removeMediaItem(index)
        publish()
    }

    fun addNext(track: TrackCard) = addNext(listOf(track))

    fun addNext(tracks: List<TrackCard>) =
        insert(if (queue.isEmpty()) 0 else player.currentMediaItemIndex + 1, tracks)

    fun addToEnd(track: TrackCard) = addToEnd(listOf(track))

    fun addToEnd(tracks: List<TrackCard>) = insert(queue.size, tracks)

    private fun insert(index: Int, tracks: List<TrackCard>) {
        val playable = tracks.filter { it.streamUrl.isNotBlank() }
        if (playable.isEmpty()) return
        queue = queue.toMutableList().apply { addAll(index, playable) }
        player.addMediaItems(index, playable.map { it.toMediaItem() })
        if (player.playbackState == Player.STATE_IDLE) player.prepare()
        publish()
    }

    /** Queues the tracks with a stream URL and starts at the first of them at or after startIndex. */
    private fun setQueue(tracks: List<TrackCard>, startIndex: Int, positionMs: Long, play: Boolean) {
        val playable = tracks.filter { it.streamUrl.isNotBlank() }
        // With nothing playable the current queue stays as it is.
        if (playable.isEmpty()) return
        reportPlay(false)
        queue = playable
        // startIndex counts positions in the unfiltered list, so the number of playable tracks
        // before it gives the filtered index. With [A, B without URL, C, D], start 2 gives 1,
        // which is C. A start on B also gives C, and a start past the end picks the last playable
        // track.
        val playableIndex = tracks.take(startIndex).count { it.streamUrl.isNotBlank() }
        player.setMediaItems(playable.map { it.toMediaItem() }, playableIndex.coerceAtMost(playable.size - 1), positionMs)
        player.prepare()
        player.playWhenReady = play
        publish()
    }

    private fun beginListening() {
        if (reportTrackId == null) {
            // A running measurement is kept, so a resume after a pause adds to the same play; with
            // no current item, nothing starts.
            reportTrackId = queue.getOrNull(player.currentMediaItemIndex)?.id ?: return
            reportStartedAt = System.currentTimeMillis()
            listenedMs = 0L
        }
        if (playingSince == 0L) playingSince = SystemClock.elapsedRealtime()
    }

    private fun pauseListening() {
        // For example, a stretch started at 10000 and paused at 25000 adds 15000 ms.
        if (playingSince != 0L) listenedMs += SystemClock.elapsedRealtime() - playingSince
        playingSince = 0L
    }

    // Reports the play under way, if any, and forgets it so it is reported once.
    private fun reportPlay(completed: Boolean) {
        pauseListening()
        val trackId = reportTrackId ?: return
        reportTrackId = null
        // Seconds are truncated, so 59999 ms reports 59.
        onTrackPlayReported?.invoke(trackId, reportStartedAt, (listenedMs / 1000L).toInt(), completed)
    }

    private fun publish() {
        val index = if (queue.isEmpty()) -1 else player.currentMediaItemIndex
        val isBuffering = player.playWhenReady && player.playbackState == Player.STATE_BUFFERING
        // The player's duration stays unset until the item is prepared, and until then the listed
        // length is used: 185 seconds gives 185000 ms.
        val fallbackMs = (queue.getOrNull(index)?.durationSeconds ?: 0) * 1000L
        _state.value = AudioPlaybackState(
            queue = queue,
            currentIndex = index,
            isPlaying = player.isPlaying || isBuffering,
            isBuffering = isBuffering,
            positionMs = player.currentPosition.coerceAtLeast(0L),
            durationMs = player.duration.takeIf { it != C.TIME_UNSET && it > 0L } ?: fallbackMs,
            shuffle = player.shuffleModeEnabled,
            repeatMode = when (player.repeatMode) {
                Player.REPEAT_MODE_ALL -> "all"
                Player.REPEAT_MODE_ONE -> "one"
                else -> "off"
            },
            volume = player.volume,
        )
    }

    private fun startService() {
        // Started while playing begins; MediaSessionService then keeps it in the foreground with
        // its media notification. Refused while the app is in the background.
        runCatching { context.startService(Intent(context, FurumiPlaybackService::class.java)) }
    }

    private fun TrackCard.toMediaItem(): MediaItem = MediaItem.Builder()
        .setMediaId(id.toString())
        .setUri(streamUrl)
        .setMediaMetadata(
            MediaMetadata.Builder()
                .setTitle(title)
                .setArtist(artists.joinToString(", "))
                .setAlbumTitle(releaseTitle)
                .setArtworkUri(coverUrl?.takeIf { it.isNotBlank() }?.let(Uri::parse))
                .build(),
        )
        .build()

    private companion object {
        const val POSITION_UPDATE_MS = 500L
    }
}
