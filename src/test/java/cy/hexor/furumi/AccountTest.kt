/*
 * Runs the account flows end to end through the launched screen against the stub server: password
 * sign-in with its errors, delivery of the single sign-on callback, token refresh with retry,
 * resuming at launch, logout with revocation on the server, and the profile fields. Tests drive
 * the screen by its visible labels and then check the stored session or tokens.
 */
package cy.hexor.furumi

import cy.hexor.furumi.ui.profile.ProfileViewModel
import java.net.HttpURLConnection
import java.net.URL
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test

/** Jobs 1-6: sign in, single sign-on, token refresh, resume at launch, sign out, profile. */
class AccountTest : ScreenAppTest() {
    @Test
    fun passwordSignInOnTheLoginScreenWithErrors() {
        val screen = launch().get()
        screen.type("Server URL", server.baseUrl)
        screen.type("User name", "alice")
        screen.click("Sign in")
        // With only a user name entered, the first Sign in moves to the password step.
        screen.awaitShown("Enter your password")
        screen.type("Password", "wrong")
        screen.click("Sign in")
        screen.awaitShown("Invalid username or password")
        // A failed password stores no session.
        assertNull(storage.getSession())
        screen.type("Password", "alice-pass")
        screen.click("Sign in")
        screen.awaitShown("Profile")
        assertEquals("Alice Moreau", storage.getSession()?.user?.name)
    }

    @Test
    fun singleSignOnCallbackReachesTheRunningActivity() {
        val controller = launch()
        val callback = controller.get().ssoCallback()
        // The query is ignored; only the scheme, host and path before '?' must match.
        assertEquals("furumi://sso-callback", callback.dataString!!.substringBefore('?'))
        // Resolving through the package manager checks that the manifest routes this URI to
        // MainActivity.
        val target = controller.get().packageManager.resolveActivity(callback, 0)?.activityInfo?.name
        assertEquals(MainActivity::class.java.name, target)
        // newIntent hands the callback to the running activity rather than launching a new one.
        controller.newIntent(callback)
        controller.get().awaitShown("Profile")
        assertEquals("Alice Moreau", storage.getSession()?.user?.name)
    }

    @Test
    fun expiredAccessTokenIsRefreshedAndTheCallRetried() {
        val player = player()
        val before = storage.getTokens()!!.accessToken
        // After the tokens expire, a successful history load together with a changed stored token
        // shows that a refresh and retry happened.
        server.expireAccessTokens()
        player.openListeningHistory()
        await("history after refresh: ${player.uiState.value.listeningHistoryError}") { player.uiState.value.listeningHistory.isNotEmpty() }
        assertNotEquals(before, storage.getTokens()!!.accessToken)
    }

    @Test
    fun launchResumesTheSessionOrOffersTheSavedServer() {
        signIn(activity())
        launch().get().awaitShown("Profile")
        // With the session cleared but the server remembered, launch must show the login screen
        // with that URL.
        storage.clearSession()
        val login = launch().get()
        login.awaitShown("Connect to your server")
        assertTrue(login.shows(server.baseUrl))
    }

    @Test
    fun logOutFromTheProfileMenuThenSignInAgain() {
        signIn(activity())
        // The header is captured before logout so it can be replayed afterwards.
        val oldToken = storage.getTokens()!!.authorizationHeader
        val screen = launch().get()
        screen.click("Profile")
        screen.click("Log out")
        screen.awaitShown("Connect to your server")
        assertNull(storage.getSession())
        assertTrue(screen.shows(server.baseUrl))
        // The server revoked the session's token.
        val call = URL(server.baseUrl + "/api/likes").openConnection() as HttpURLConnection
        call.setRequestProperty("Authorization", oldToken)
        // A 401 on the replayed header shows the server no longer accepts the old token.
        assertEquals(401, call.responseCode)
        screen.type("User name", "bob")
        screen.type("Password", "bob-pass")
        screen.click("Sign in")
        screen.click("Profile")
        screen.awaitShown("Bob Lind")
        // The condition never holds, so this just advances the looper for 500 ms; a late jump back
        // to the login screen would then show.
        runUntil(500) { false }
        assertFalse(screen.shows("Connect to your server"))
    }

    @Test
    fun profileMenuShowsUserServerAndVersion() {
        val activity = activity()
        signIn(activity)
        val profile = activity.viewModel<ProfileViewModel>().uiState.value
        // Comparing pairs reports both values in one failure message.
        assertEquals("Alice Moreau" to server.baseUrl, profile.userName to profile.serverUrl)
        val screen = launch().get()
        screen.click("Profile")
        screen.awaitShown("Alice Moreau")
        // The expected version is read from the installed package, not hard-coded.
        val version = screen.packageManager.getPackageInfo(screen.packageName, 0).versionName
        assertTrue(screen.texts().toString(), screen.shows(server.baseUrl) && screen.shows("Version $version"))
    }
}
