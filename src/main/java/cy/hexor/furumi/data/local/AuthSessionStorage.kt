/*
 * Stores the signed-in session in encrypted shared preferences: the server base URL, access and
 * refresh tokens with expiry, the user as JSON, and a pending SSO server URL. saveSession writes
 * all of these in one edit and drops the pending SSO URL. saveTokens later replaces only the token
 * fields, so getSession still finds the saved base URL and user. getSession rebuilds a session
 * only when the base URL, a decodable user and both tokens are all present. clearSession removes
 * everything but the base URL, while clear wipes the whole file.
 */
package cy.hexor.furumi.data.local

import android.content.Context
import android.content.SharedPreferences
import androidx.security.crypto.EncryptedSharedPreferences
import androidx.security.crypto.MasterKey
import com.squareup.moshi.Moshi
import cy.hexor.furumi.domain.model.AuthSession
import cy.hexor.furumi.domain.model.AuthTokens
import cy.hexor.furumi.domain.model.User

class AuthSessionStorage(context: Context, moshi: Moshi) {
    /**
     * The AES-256-GCM master key is kept in the Android keystore and encrypts the preference keys
     * and values below.
     */
    private val masterKey = MasterKey.Builder(context)
        .setKeyScheme(MasterKey.KeyScheme.AES256_GCM)
        .build()

    /**
     * Key names are encrypted deterministically with AES-256-SIV, so lookups by key name still
     * work. Values use AES-256-GCM.
     */
    private val prefs: SharedPreferences = EncryptedSharedPreferences.create(
        context,
        PREFS_NAME,
        masterKey,
        EncryptedSharedPreferences.PrefKeyEncryptionScheme.AES256_SIV,
        EncryptedSharedPreferences.PrefValueEncryptionScheme.AES256_GCM,
    )

    /**
     * The user is stored as one JSON string rather than field by field, and is decoded again in
     * getUser.
     */
    private val userAdapter = moshi.adapter(User::class.java)

    fun saveSession(session: AuthSession) {
        // Every field goes into one editor and is written asynchronously by apply. The pending SSO
        // base URL is removed in the same edit, so a stored session and a leftover SSO URL are not
        // kept together.
        prefs.edit()
            .putString(KEY_BASE_URL, session.serverBaseUrl)
            .putString(KEY_ACCESS_TOKEN, session.tokens.accessToken)
            .putString(KEY_REFRESH_TOKEN, session.tokens.refreshToken)
            .putString(KEY_TOKEN_TYPE, session.tokens.tokenType)
            .putInt(KEY_EXPIRES_IN_SECONDS, session.tokens.expiresInSeconds)
            .putLong(KEY_EXPIRES_AT_EPOCH_SECONDS, session.tokens.expiresAtEpochSeconds)
            .putString(KEY_USER_DATA, userAdapter.toJson(session.user))
            .remove(KEY_PENDING_SSO_BASE_URL)
            .apply()
    }

    /**
     * Rewrites only the five token fields. The base URL and user JSON keep whatever saveSession
     * last wrote.
     */
    fun saveTokens(tokens: AuthTokens) {
        prefs.edit()
            .putString(KEY_ACCESS_TOKEN, tokens.accessToken)
            .putString(KEY_REFRESH_TOKEN, tokens.refreshToken)
            .putString(KEY_TOKEN_TYPE, tokens.tokenType)
            .putInt(KEY_EXPIRES_IN_SECONDS, tokens.expiresInSeconds)
            .putLong(KEY_EXPIRES_AT_EPOCH_SECONDS, tokens.expiresAtEpochSeconds)
            .apply()
    }

    fun savePendingSsoBaseUrl(baseUrl: String) {
        prefs.edit().putString(KEY_PENDING_SSO_BASE_URL, baseUrl).apply()
    }

    fun getPendingSsoBaseUrl(): String? = prefs.getString(KEY_PENDING_SSO_BASE_URL, null)

    fun getBaseUrl(): String? = prefs.getString(KEY_BASE_URL, null)

    fun getSession(): AuthSession? {
        // Any missing piece makes the whole session null. A user whose JSON fails to decode counts
        // as missing.
        val baseUrl = getBaseUrl() ?: return null
        val user = getUser() ?: return null
        val tokens = getTokens() ?: return null
        return AuthSession(baseUrl, user, tokens)
    }

    fun getTokens(): AuthTokens? {
        // Both tokens are required. The token type falls back to Bearer, and missing expiry values
        // read as 0.
        val accessToken = prefs.getString(KEY_ACCESS_TOKEN, null) ?: return null
        val refreshToken = prefs.getString(KEY_REFRESH_TOKEN, null) ?: return null
        val tokenType = prefs.getString(KEY_TOKEN_TYPE, "Bearer") ?: "Bearer"
        return AuthTokens(
            accessToken = accessToken,
            refreshToken = refreshToken,
            tokenType = tokenType,
            expiresInSeconds = prefs.getInt(KEY_EXPIRES_IN_SECONDS, 0),
            expiresAtEpochSeconds = prefs.getLong(KEY_EXPIRES_AT_EPOCH_SECONDS, 0L),
        )
    }

    private fun getUser(): User? {
        val raw = prefs.getString(KEY_USER_DATA, null) ?: return null
        // Decode errors are swallowed, so corrupt or incompatible JSON yields null instead of
        // throwing.
        return runCatching { userAdapter.fromJson(raw) }.getOrNull()
    }

    fun clear() {
        // Removes every key, including the base URL and the pending SSO URL.
        prefs.edit().clear().apply()
    }

    fun clearSession() {
        // Unlike clear, this keeps KEY_BASE_URL, so getBaseUrl still returns the last server while
        // getSession returns null.
        prefs.edit()
            .remove(KEY_ACCESS_TOKEN)
            .remove(KEY_REFRESH_TOKEN)
            .remove(KEY_TOKEN_TYPE)
            .remove(KEY_EXPIRES_IN_SECONDS)
            .remove(KEY_EXPIRES_AT_EPOCH_SECONDS)
            .remove(KEY_PENDING_SSO_BASE_URL)
            .remove(KEY_USER_DATA)
            .apply()
    }

    companion object {
        /**
         * File name of the encrypted preferences. Renaming it or any key below leaves the data
         * already stored unread.
         */
        private const val PREFS_NAME = "auth_session"
        private const val KEY_BASE_URL = "base_url"
        private const val KEY_ACCESS_TOKEN = "access_token"
        private const val KEY_REFRESH_TOKEN = "refresh_token"
        private const val KEY_TOKEN_TYPE = "token_type"
        private const val KEY_EXPIRES_IN_SECONDS = "expires_in_seconds"
        private const val KEY_EXPIRES_AT_EPOCH_SECONDS = "expires_at_epoch_seconds"
        private const val KEY_PENDING_SSO_BASE_URL = "pending_sso_base_url"
        private const val KEY_USER_DATA = "user_data"
    }
}
