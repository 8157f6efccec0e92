package cy.hexor.furumi

import android.os.Looper
import androidx.lifecycle.ViewModel
import androidx.lifecycle.ViewModelProvider
import cy.hexor.furumi.stub.RealtimeShadowAudioTrack
import cy.hexor.furumi.stub.SoftwareAndroidKeyStore
import cy.hexor.furumi.stub.StubServer
import cy.hexor.furumi.ui.login.LoginViewModel
import cy.hexor.furumi.ui.player.PlayerViewModel
import java.time.Duration
import org.junit.After
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config

/** Runs the app as it is joined (Hilt component, view models, repositories) against the server stand-in. */
@RunWith(RobolectricTestRunner::class)
@Config(
    application = FurumiApplication::class,
    instrumentedPackages = ["androidx.media3.common.util"],
    shadows = [RealtimeShadowAudioTrack::class],
)
abstract class AppTest {
    lateinit var server: StubServer

    @Before
    fun startServer() {
        SoftwareAndroidKeyStore.install()
        server = StubServer(0).start()
    }

    @After
    fun stopServer() = server.stop()

    /** Advances the main looper (and Robolectric's clock) in small steps, giving real threads time, until [cond]. */
    fun runUntil(maxMs: Long = 10_000, cond: () -> Boolean): Boolean {
        var t = 0L
        while (t <= maxMs) {
            if (cond()) return true
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(10))
            Thread.sleep(2)
            t += 10
        }
        return cond()
    }

    fun await(message: String, maxMs: Long = 10_000, cond: () -> Boolean) = assertTrue(message, runUntil(maxMs, cond))

    /** MainActivity created but not shown: its Hilt view-model factory works, no screen composes. */
    fun activity(): MainActivity = Robolectric.buildActivity(MainActivity::class.java).create().get()

    inline fun <reified T : ViewModel> MainActivity.viewModel(): T = ViewModelProvider(this)[T::class.java]

    /** Signs in through LoginViewModel (AuthRepository -> AuthApi -> AuthSessionStorage). */
    fun signIn(activity: MainActivity, user: String = "alice", password: String = "$user-pass"): LoginViewModel {
        val login = activity.viewModel<LoginViewModel>()
        login.updateServerUrl(server.baseUrl)
        login.updateUsername(user)
        login.updatePassword(password)
        login.login()
        await("signed in as $user: ${login.uiState.value}") { login.uiState.value.isLoggedIn }
        return login
    }

    /** A signed-in PlayerViewModel, as the player screen gets it from Hilt. */
    fun player(user: String = "alice"): PlayerViewModel {
        val activity = activity()
        signIn(activity, user)
        return activity.viewModel()
    }
}
