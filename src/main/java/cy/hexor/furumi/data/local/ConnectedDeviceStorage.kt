/*
 * Keeps one device id per install in private shared preferences and creates it on first use.
 * getOrCreateDeviceId reuses a stored id only if it matches the allowed pattern; otherwise it
 * generates a new id and stores it over the old one.
 */
package cy.hexor.furumi.data.local

import android.content.Context
import android.content.SharedPreferences
import dagger.hilt.android.qualifiers.ApplicationContext
import java.util.UUID
import javax.inject.Inject
import javax.inject.Singleton

@Singleton
class ConnectedDeviceStorage @Inject constructor(
    @ApplicationContext context: Context,
) {
    private val prefs: SharedPreferences = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE)

    fun getOrCreateDeviceId(): String {
        val existing = prefs.getString(KEY_DEVICE_ID, null)
        if (existing != null && DEVICE_ID_REGEX.matches(existing)) {
            return existing
        }

        // The UUID's hyphens are removed, giving the prefix plus 32 hex characters, 40 in total.
        // That fits the 1 to 128 letters, digits, underscores or hyphens the regex accepts, so the
        // id is reused on later calls.
        val deviceId = "android_${UUID.randomUUID().toString().replace("-", "")}"
        prefs.edit().putString(KEY_DEVICE_ID, deviceId).apply()
        return deviceId
    }

    private companion object {
        const val PREFS_NAME = "connected_device"
        const val KEY_DEVICE_ID = "device_id"
        val DEVICE_ID_REGEX = Regex("^[a-zA-Z0-9_-]{1,128}$")
    }
}
