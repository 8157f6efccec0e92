/*
 * Exposes the download queue kept in OfflineLibraryStore as a StateFlow. Each mutating call writes
 * through to the store and publishes the queue state the store returns. @Synchronized keeps each
 * write and its publish from interleaving with another call on the same instance.
 */
package cy.hexor.furumi.data.local

import cy.hexor.furumi.domain.model.OfflineDownloadQueueState
import cy.hexor.furumi.domain.model.TrackCard
import javax.inject.Inject
import javax.inject.Singleton
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow

@Singleton
class OfflineDownloadQueueStore @Inject constructor(
    private val libraryStore: OfflineLibraryStore,
) {
    /**
     * Seeded from the database at construction, which runs a query on the thread that creates this
     * singleton.
     */
    private val _state = MutableStateFlow(libraryStore.offlineDownloadQueueState())
    val state: StateFlow<OfflineDownloadQueueState> = _state.asStateFlow()

    @Synchronized
    fun enqueueDownloads(tracks: List<TrackCard>): OfflineDownloadQueueState {
        _state.value = libraryStore.enqueueOfflineDownloadTracks(tracks)
        return _state.value
    }

    /**
     * Only reads the next track and does not mark it running, so callers follow up with
     * markRunning. The store may delete queue rows for tracks without stored data here, and state
     * does not reflect that until the next mutation or refresh.
     */
    @Synchronized
    fun nextPendingDownloadTrack(): TrackCard? =
        libraryStore.nextPendingOfflineDownloadTrack()

    @Synchronized
    fun markRunning(trackId: Long) {
        _state.value = libraryStore.markOfflineDownloadRunning(trackId)
    }

    @Synchronized
    fun markCompleted(trackId: Long) {
        _state.value = libraryStore.markOfflineDownloadCompleted(trackId)
    }

    @Synchronized
    fun markFailed(trackId: Long, error: String?) {
        _state.value = libraryStore.markOfflineDownloadFailed(trackId, error)
    }

    @Synchronized
    fun refresh() {
        // Rereads the queue, picking up changes made directly through OfflineLibraryStore.
        _state.value = libraryStore.offlineDownloadQueueState()
    }
}
