/*
 * Holds offline settings and sync status in one StateFlow, loaded from SharedPreferences when the
 * singleton is built. Each user setting and the last sync time is written to prefs with apply(),
 * which saves asynchronously, and is then copied into the flow. The syncing flag, storage stats,
 * fallback flag and last error live only in memory, so they start again from OfflineState's
 * defaults after a restart.
 */
package cy.hexor.furumi.data.local

import android.content.Context
import android.content.SharedPreferences
import cy.hexor.furumi.domain.model.OfflineSettings
import cy.hexor.furumi.domain.model.OfflineState
import dagger.hilt.android.qualifiers.ApplicationContext
import javax.inject.Inject
import javax.inject.Singleton
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.update

@Singleton
class OfflineSettingsStorage @Inject constructor(
    @ApplicationContext context: Context
) {
    private val prefs: SharedPreferences =
        context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE)

    /**
     * This must come after prefs, because loadState() reads prefs while properties are still being
     * initialized in order.
     */
    private val _state = MutableStateFlow(loadState())
    val state: StateFlow<OfflineState> = _state.asStateFlow()

    fun setOfflineModeEnabled(enabled: Boolean) {
        prefs.edit().putBoolean(KEY_OFFLINE_MODE, enabled).apply()
        updateSettings { it.copy(offlineModeEnabled = enabled) }
    }

    fun setSaveListenedTracksEnabled(enabled: Boolean) {
        prefs.edit().putBoolean(KEY_SAVE_LISTENED, enabled).apply()
        updateSettings { it.copy(saveListenedTracksEnabled = enabled) }
    }

    fun setStorageLimitBytes(limitBytes: Long) {
        // Requests below 256 MiB (268435456 bytes) are raised to it, so asking for 100 MiB stores
        // 268435456.
        val safeLimit = limitBytes.coerceAtLeast(MIN_STORAGE_LIMIT_BYTES)
        prefs.edit().putLong(KEY_STORAGE_LIMIT_BYTES, safeLimit).apply()
        updateSettings { it.copy(storageLimitBytes = safeLimit) }
    }

    fun setSyncing(syncing: Boolean) {
        _state.update { it.copy(isSyncing = syncing) }
    }

    fun setLastSyncedAt(timestampMs: Long) {
        prefs.edit().putLong(KEY_LAST_SYNCED_AT_MS, timestampMs).apply()
        _state.update { it.copy(lastSyncedAtMs = timestampMs) }
    }

    /**
     * Negative inputs are clamped to zero before they reach the state.
     */
    fun setStorageStats(usedBytes: Long, cachedTrackCount: Int) {
        _state.update {
            it.copy(
                storageUsedBytes = usedBytes.coerceAtLeast(0L),
                cachedTrackCount = cachedTrackCount.coerceAtLeast(0)
            )
        }
    }

    /**
     * A null errorMessage keeps the previous lastError rather than clearing it; setLastError(null)
     * is the way to clear it.
     */
    fun setNetworkFallback(active: Boolean, errorMessage: String? = null) {
        _state.update {
            it.copy(
                isUsingNetworkFallback = active,
                lastError = errorMessage ?: it.lastError
            )
        }
    }

    fun setLastError(message: String?) {
        _state.update { it.copy(lastError = message) }
    }

    /**
     * MutableStateFlow.update may run its lambda again under contention, so block should have no
     * side effects.
     */
    private fun updateSettings(block: (OfflineSettings) -> OfflineSettings) {
        _state.update { it.copy(settings = block(it.settings)) }
    }

    /**
     * Keys that are missing fall back to false, false, the model's default limit and 0 for the
     * last sync time.
     */
    private fun loadState(): OfflineState = OfflineState(
        settings = OfflineSettings(
            offlineModeEnabled = prefs.getBoolean(KEY_OFFLINE_MODE, false),
            saveListenedTracksEnabled = prefs.getBoolean(KEY_SAVE_LISTENED, false),
            storageLimitBytes = prefs.getLong(KEY_STORAGE_LIMIT_BYTES, OfflineSettings.DEFAULT_STORAGE_LIMIT_BYTES)
        ),
        lastSyncedAtMs = prefs.getLong(KEY_LAST_SYNCED_AT_MS, 0L)
    )

    private companion object {
        const val PREFS_NAME = "offline_settings"
        const val KEY_OFFLINE_MODE = "offline_mode"
        const val KEY_SAVE_LISTENED = "save_listened"
        const val KEY_STORAGE_LIMIT_BYTES = "storage_limit_bytes"
        const val KEY_LAST_SYNCED_AT_MS = "last_synced_at_ms"
        const val MIN_STORAGE_LIMIT_BYTES = 256L * 1024L * 1024L
    }
}
