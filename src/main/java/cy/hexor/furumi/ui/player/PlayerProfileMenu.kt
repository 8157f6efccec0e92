/*
 * Renders the profile menu card and the full-screen listening history panel from a PlayerUiState,
 * and passes every tap to a callback supplied by the caller, so none of these composables change
 * state themselves. ProfileMenu shows the account lines and the device list (through DeviceList),
 * then the offline settings. It steps the storage limit up or down through a fixed ladder of
 * sizes. ListeningHistoryPanel shows one status line, chosen from the error, loading and empty
 * states, before it lists the plays. formatBytes renders both the limit and the used-storage
 * figures.
 */
package cy.hexor.furumi.ui.player

import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.material3.Switch
import androidx.compose.material3.SwitchDefaults
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import cy.hexor.furumi.domain.model.ConnectedDevicesState
import cy.hexor.furumi.ui.theme.FurumiBlack
import cy.hexor.furumi.ui.theme.FurumiHotOrange
import cy.hexor.furumi.ui.theme.FurumiLine
import cy.hexor.furumi.ui.theme.FurumiNeonPink
import cy.hexor.furumi.ui.theme.FurumiSurfaceHigh
import cy.hexor.furumi.ui.theme.FurumiTextMuted
import java.text.DateFormat
import java.util.Date

/**
 * Bytes in one MiB (1048576); every size in this file is in bytes, and the limit steps are MiB
 * counts multiplied by this.
 */
private const val MIB = 1024L * 1024L

/** The limits offered by Less and More; 256 MiB is the smallest the storage accepts. */
private val storageLimitSteps = listOf(256L, 512L, 1024L, 2048L, 5120L, 10240L).map { it * MIB }

/** 268435456 gives "256 MB", 2147483648 gives "2.0 GB". */
internal fun formatBytes(bytes: Long): String =
    if (bytes >= 1024L * MIB) "%.1f GB".format(bytes / (1024.0 * MIB)) else "${bytes / MIB} MB"

/**
 * Secondary text line in muted colour; callers pass orange for errors and pink for status labels.
 */
@Composable
private fun MenuText(text: String, color: Color = FurumiTextMuted) {
    Text(text, color = color, style = MaterialTheme.typography.bodyMedium)
}

/**
 * The switch holds no state of its own: it shows `checked` and reports a tap, so it flips only
 * when the caller feeds a new value back into the state.
 */
@Composable
private fun SwitchRow(label: String, checked: Boolean, onCheckedChange: (Boolean) -> Unit) {
    Row(Modifier.fillMaxWidth(), verticalAlignment = Alignment.CenterVertically) {
        // Weight gives the label all the width the switch leaves, which pushes the switch to the
        // right edge.
        Text(label, Modifier.weight(1f), color = MaterialTheme.colorScheme.onBackground, style = MaterialTheme.typography.bodyLarge)
        Switch(checked, onCheckedChange, colors = SwitchDefaults.colors(checkedTrackColor = FurumiNeonPink, checkedThumbColor = FurumiBlack))
    }
}

/** The user's devices under their title, with the last device error; a tap makes one the active player. */
@Composable
internal fun DeviceList(state: ConnectedDevicesState?, error: String?, onSelectDevice: (String) -> Unit) {
    SectionTitle("Devices")
    // The error line shows above the list even when devices are present, so a stale error and a
    // device list can appear together.
    error?.let { MenuText(it, FurumiHotOrange) }
    // One message covers both a null state and an empty device list.
    if (state == null || state.devices.isEmpty()) MenuText("No devices found")
    // The safe call skips the loop when state is null; a tap reports only the device id.
    state?.devices?.forEach { device ->
        Row(
            Modifier.fillMaxWidth().clip(RoundedCornerShape(8.dp)).clickable { onSelectDevice(device.id) }.padding(vertical = 6.dp),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            // The name is cut to one ellipsized line so that a long name cannot push the Playing
            // label out of the row.
            Text(
                device.name + if (device.isCurrentDevice) " (this device)" else "",
                Modifier.weight(1f), color = MaterialTheme.colorScheme.onBackground, maxLines = 1, overflow = TextOverflow.Ellipsis,
            )
            // The label goes on each row whose id equals activeDeviceId; if no id matches, no row
            // is marked.
            if (device.id == state.activeDeviceId) MenuText("Playing", FurumiNeonPink)
        }
    }
}

@Composable
fun ProfileMenu(
    uiState: PlayerUiState,
    onOpenListeningHistory: () -> Unit,
    onSelectDevice: (String) -> Unit,
    onOfflineModeChange: (Boolean) -> Unit,
    onSaveListenedTracksChange: (Boolean) -> Unit,
    onStorageLimitChange: (Long) -> Unit,
    onSyncOffline: () -> Unit,
    onClearOfflineCache: () -> Unit,
    onLogout: () -> Unit,
    modifier: Modifier = Modifier,
    onClose: () -> Unit = {},
) {
    val offline = uiState.offlineState
    // The limit in bytes drives both the label and the Less/More steps below.
    val limit = offline.settings.storageLimitBytes
    Surface(modifier.fillMaxWidth(), shape = RoundedCornerShape(16.dp), color = FurumiSurfaceHigh, border = BorderStroke(1.dp, FurumiLine)) {
        // Scroll is applied before padding, so the padding scrolls along with the content.
        Column(Modifier.verticalScroll(rememberScrollState()).padding(16.dp), verticalArrangement = Arrangement.spacedBy(8.dp)) {
            Row(verticalAlignment = Alignment.CenterVertically) {
                Column(Modifier.weight(1f)) {
                    Text(uiState.userName, color = MaterialTheme.colorScheme.onBackground, style = MaterialTheme.typography.titleMedium)
                    MenuText(uiState.serverUrl)
                    MenuText("Version ${uiState.appVersion}")
                }
                // onClose defaults to a no-op, so Close does nothing unless the caller supplies a
                // handler.
                PillAction("Close", primary = false, onClick = onClose)
            }
            PillAction("Listening history", primary = false, Modifier.fillMaxWidth(), onOpenListeningHistory)

            DeviceList(uiState.connectedDevicesState, uiState.connectedDevicesError, onSelectDevice)

            SectionTitle("Offline")
            SwitchRow("Offline mode", offline.settings.offlineModeEnabled, onOfflineModeChange)
            SwitchRow("Save listened tracks", offline.settings.saveListenedTracksEnabled, onSaveListenedTracksChange)
            Row(verticalAlignment = Alignment.CenterVertically) {
                Text("Storage limit ${formatBytes(limit)}", Modifier.weight(1f), color = MaterialTheme.colorScheme.onBackground)
                // Less picks the largest step below the current limit. For example, 1536 MiB gives
                // 1024 MiB and 20 GiB gives 10240 MiB. At 256 MiB or below there is no smaller
                // step, so the result is the 256 MiB floor; the callback still fires when the
                // value doesn't change.
                PillAction("Less", primary = false) { onStorageLimitChange(storageLimitSteps.lastOrNull { it < limit } ?: storageLimitSteps.first()) }
                Spacer(Modifier.width(6.dp))
                // More picks the smallest step above the limit. For example, 300 MiB gives 512
                // MiB. At 10240 MiB or above it reports the current limit unchanged.
                PillAction("More", primary = false) { onStorageLimitChange(storageLimitSteps.firstOrNull { it > limit } ?: limit) }
            }
            // Usage goes through the same formatter, so 0 bytes reads "0 MB" and 1.5 GiB reads
            // "1.5 GB".
            MenuText("Used ${formatBytes(offline.storageUsedBytes)} · ${offline.cachedTrackCount} tracks")
            // A zero or negative timestamp hides the line. The time is formatted in the default
            // locale and time zone.
            if (offline.lastSyncedAtMs > 0) MenuText("Last sync ${DateFormat.getDateTimeInstance().format(Date(offline.lastSyncedAtMs))}")
            offline.lastError?.let { MenuText(it, FurumiHotOrange) }
            Row {
                // Only the label changes while syncing; the button still calls onSyncOffline if it
                // is tapped again.
                PillAction(if (offline.isSyncing) "Syncing..." else "Sync now", primary = false, Modifier.weight(1f), onSyncOffline)
                Spacer(Modifier.width(8.dp))
                PillAction("Clear cache", primary = false, Modifier.weight(1f), onClearOfflineCache)
            }
            // The label shows progress, but the tap still calls onLogout during a logout.
            PillAction(if (uiState.isLoggingOut) "Logging out..." else "Log out", primary = true, Modifier.fillMaxWidth(), onLogout)
        }
    }
}

@Composable
fun ListeningHistoryPanel(uiState: PlayerUiState, onClose: () -> Unit, onRetry: () -> Unit) {
    Surface(Modifier.fillMaxSize(), color = MaterialTheme.colorScheme.background) {
        Column(Modifier.verticalScroll(rememberScrollState()).padding(20.dp), verticalArrangement = Arrangement.spacedBy(8.dp)) {
            Row(verticalAlignment = Alignment.CenterVertically) {
                Text("Listening history", Modifier.weight(1f), color = MaterialTheme.colorScheme.onBackground, style = MaterialTheme.typography.headlineMedium)
                PillAction("Close", primary = false, onClick = onClose)
            }
            // The count comes from listeningHistoryTotal, not from the size of the list below, and
            // is hidden when it is zero.
            if (uiState.listeningHistoryTotal > 0) MenuText("${uiState.listeningHistoryTotal} plays")
            val history = uiState.listeningHistory
            // The first matching branch wins. The error card beats the spinner, and the spinner
            // shows only while nothing is loaded yet, so a reload with items already present shows
            // the items alone.
            when {
                uiState.listeningHistoryError != null -> ErrorCard("Could not load history", uiState.listeningHistoryError, onRetry)
                uiState.isListeningHistoryLoading && history.isEmpty() -> LoadingIndicator()
                history.isEmpty() -> MenuText("Nothing played yet")
            }
            // The rows render under whichever status line was chosen, including under the error
            // card.
            history.forEach { item ->
                Row(verticalAlignment = Alignment.CenterVertically) {
                    Column(Modifier.weight(1f)) {
                        Text(item.title, color = MaterialTheme.colorScheme.onBackground, style = MaterialTheme.typography.labelLarge, maxLines = 1, overflow = TextOverflow.Ellipsis)
                        // Artists are joined with commas, so ["A", "B"] gives "A, B". If that is
                        // blank, the release title is used, then "Unknown artist".
                        MenuText(item.artists.joinToString(", ").ifBlank { item.releaseTitle ?: "Unknown artist" })
                    }
                    // Treats playedAt as an ISO-8601 text: the T separator becomes a space and the
                    // first 16 characters (date, hours and minutes) are kept, with no time-zone
                    // conversion.
                    MenuText(item.playedAt.replace('T', ' ').take(16))
                }
            }
        }
    }
}
