/*
 * Wraps content in MaterialTheme with one fixed dark scheme built from the Color.kt palette and
 * default Typography, so composables reading MaterialTheme.colorScheme get these colours; no light
 * or dynamic scheme is chosen.
 */
package cy.hexor.furumi.ui.theme

import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Typography
import androidx.compose.material3.darkColorScheme
import androidx.compose.runtime.Composable

/**
 * Error uses the same orange as secondary, and text on both is black.
 */
private val FurumiColorScheme = darkColorScheme(
    primary = FurumiNeonPink,
    onPrimary = FurumiBlack,
    secondary = FurumiHotOrange,
    onSecondary = FurumiBlack,
    background = FurumiBlack,
    onBackground = FurumiText,
    surface = FurumiSurface,
    onSurface = FurumiText,
    surfaceVariant = FurumiSurfaceHigh,
    onSurfaceVariant = FurumiTextMuted,
    outline = FurumiLine,
    error = FurumiHotOrange,
    onError = FurumiBlack,
)

@Composable
fun FurumiTheme(content: @Composable () -> Unit) {
    MaterialTheme(colorScheme = FurumiColorScheme, typography = Typography(), content = content)
}
