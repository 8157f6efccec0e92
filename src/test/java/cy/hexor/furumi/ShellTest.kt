package cy.hexor.furumi

import android.content.ComponentName
import android.content.Intent
import android.content.pm.ActivityInfo
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowToast

/** Jobs 38-39: app start and re-entry; toasts and inline errors. */
class ShellTest : ScreenAppTest() {
    @Test
    fun startFromTheLauncherAndReenterFromNotificationOrSsoRedirect() {
        val app = RuntimeEnvironment.getApplication()
        val pm = app.packageManager
        val launcher = pm.getLaunchIntentForPackage(app.packageName)!!
        val controller = launch(launcher)
        val screen = controller.get()
        // The SSO redirect and a notification tap reach this running activity (onNewIntent), not a new one.
        assertEquals(ActivityInfo.LAUNCH_SINGLE_TASK, pm.getActivityInfo(ComponentName(app, MainActivity::class.java), 0).launchMode)
        val callback = screen.ssoCallback()
        // The app was gone while the browser was open: the redirect starts it afresh and still signs in.
        controller.pause().stop().destroy()
        val restarted = launch(callback)
        restarted.get().awaitShown("Profile")
        restarted.get().click("Library")
        restarted.get().awaitShown("Morning Mix")
        // The download notification's intent (an explicit MainActivity intent) keeps the screen as it is.
        restarted.newIntent(Intent(restarted.get(), MainActivity::class.java))
        runUntil(300) { false }
        assertTrue(restarted.get().shows("Morning Mix"))
        assertNull(shadowOf(restarted.get()).nextStartedActivity)
    }

    @Test
    fun inlineErrorWithRetryAndShortMessageToasts() {
        signIn(activity())
        val screen = launch().get()
        screen.awaitShown("Aurora Lane")
        val artist = synchronized(server) { server.artists.remove(1L)!! }
        screen.click("Aurora Lane")
        screen.awaitShown("Artist not found")
        assertTrue(screen.shows("Could not load artist"))
        synchronized(server) { server.artists[1L] = artist }
        screen.click("Retry")
        screen.awaitShown("Top tracks")

        screen.click("Library")
        screen.click("Morning Mix")
        screen.click("Download offline")
        await("toast: ${ShadowToast.getTextOfLatestToast()}") { ShadowToast.getTextOfLatestToast() == "Playlist download queued" }
    }
}
