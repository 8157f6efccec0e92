package cy.hexor.furumi.playback

import cy.hexor.furumi.domain.model.TrackCard

/**
 * Local playback as the screens show it. currentTrack follows queue and currentIndex, so a state
 * built from a remote device's queue shows its track too. repeatMode is "off", "all" or "one".
 */
data class AudioPlaybackState(
    val queue: List<TrackCard> = emptyList(),
    val currentIndex: Int = -1,
    val isPlaying: Boolean = false,
    val isBuffering: Boolean = false,
    val positionMs: Long = 0L,
    val durationMs: Long = 0L,
    val shuffle: Boolean = false,
    val repeatMode: String = "off",
    val volume: Float = 1f,
) {
    val currentTrack: TrackCard? = queue.getOrNull(currentIndex)
}
