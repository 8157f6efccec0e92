/*
 * Supplies a fixed version and the User-Agent "FurumiAndroid/1.3 Android Mobile" built from it.
 */
package cy.hexor.furumi.data.remote

import javax.inject.Inject
import javax.inject.Singleton

@Singleton
class AppClientInfo @Inject constructor() {
    val version: String = "1.3"
    val userAgent: String = "FurumiAndroid/$version Android Mobile"
}
