package cy.hexor.furumi.domain.model

/**
 * Each command reads only the fields it needs; the rest stay null or empty.
 */
data class ConnectedCommandPayload(
    val playbackState: ConnectedPlaybackState? = null,
    val tracks: List<TrackCard> = emptyList(),
    val index: Int? = null,
    val time: Double? = null,
    val volume: Double? = null,
    val shuffle: Boolean? = null,
    val repeatMode: String? = null,
    val fromIndex: Int? = null,
    val toIndex: Int? = null,
)
