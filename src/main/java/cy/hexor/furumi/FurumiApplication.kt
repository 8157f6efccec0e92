/*
 * Application class whose Hilt-generated base sets up app-wide dependency injection.
 */
package cy.hexor.furumi

import dagger.hilt.android.HiltAndroidApp

@HiltAndroidApp(android.app.Application::class)
class FurumiApplication : Hilt_FurumiApplication()
