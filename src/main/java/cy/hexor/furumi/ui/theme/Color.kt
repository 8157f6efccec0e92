/*
 * Fixed dark-theme colours, all fully opaque, read by the theme's colour scheme and used directly
 * by composables.
 */
package cy.hexor.furumi.ui.theme

import androidx.compose.ui.graphics.Color

val FurumiBlack = Color(0xFF0B0810)
val FurumiSurface = Color(0xFF17121D)
val FurumiSurfaceHigh = Color(0xFF221A2A)
val FurumiLine = Color(0xFF342A3E)
val FurumiNeonPink = Color(0xFFFF3EA5)
val FurumiHotOrange = Color(0xFFFF7A2F)
val FurumiTextMuted = Color(0xFFC9B8D6)
val FurumiText = Color(0xFFF7F0FA)
