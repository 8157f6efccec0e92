package cy.hexor.furumi.ui.theme

// The screens import the colours under both spellings; this file keeps the JVM getters apart.
val furumiBlack = FurumiBlack
val furumiSurface = FurumiSurface
val furumiSurfaceHigh = FurumiSurfaceHigh
val furumiLine = FurumiLine
val furumiNeonPink = FurumiNeonPink
val furumiHotOrange = FurumiHotOrange
val furumiTextMuted = FurumiTextMuted
