/*
 * Immutable snapshot of playback: the current track, the track list, position and duration in
 * seconds, and player settings.
 */
package cy.hexor.furumi.domain.model

data class ConnectedPlaybackState(
    val track: TrackCard?,
    val tracks: List<TrackCard>,
    val index: Int,
    val positionSeconds: Double,
    val durationSeconds: Double,
    val paused: Boolean,
    val shuffle: Boolean,
    val repeatMode: String,
    val volume: Double,
)
