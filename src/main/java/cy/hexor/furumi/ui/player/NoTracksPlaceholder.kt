/*
 * Shows muted, padded body text saying there are no tracks, kept as a composable value so callers
 * can pass it wherever a composable lambda slot is expected.
 */
package cy.hexor.furumi.ui.player

import androidx.compose.foundation.layout.padding
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import cy.hexor.furumi.ui.theme.FurumiTextMuted

internal val noTracksPlaceholder: @Composable () -> Unit = {
    Text(
        text = "No tracks yet",
        modifier = Modifier.padding(16.dp),
        color = FurumiTextMuted,
        style = MaterialTheme.typography.bodyMedium,
    )
}
