// The start: does the host's part of running the app here. Launches MainActivity under Robolectric (the device) against
// the server stand-in (in-process unless -Dfurumi.server=URL), lets it run, saves target/app-start.png, prints the texts.
// Run: mvn -q test -Dtest=AppStart -Dsurefire.failIfNoSpecifiedTests=false   (options: -Dfurumi.server=URL, -Dfurumi.port=N, -Dfurumi.idleMs=3000)
package cy.hexor.furumi.stub

import android.graphics.Bitmap
import android.graphics.Canvas
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.compose.ui.node.RootForTest
import androidx.compose.ui.semantics.SemanticsNode
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.semantics.getOrNull
import cy.hexor.furumi.FurumiApplication
import cy.hexor.furumi.MainActivity
import java.io.File
import java.time.Duration
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode

@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(
    application = FurumiApplication::class,
    instrumentedPackages = ["androidx.media3.common.util"],
    shadows = [RealtimeShadowAudioTrack::class],
    qualifiers = "w411dp-h891dp-xhdpi",
)
class AppStart {
    @Test
    fun start() {
        SoftwareAndroidKeyStore.install()
        val given = System.getProperty("furumi.server")?.takeIf { it.isNotBlank() }
        val server = if (given == null) StubServer(System.getProperty("furumi.port")?.toInt() ?: 0).start() else null
        println("server: ${given ?: server!!.baseUrl}" + (server?.let { s -> "  users: " + s.users.values.joinToString { "${it.username}/${it.password}" } } ?: ""))
        try {
            val activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
            val idleMs = System.getProperty("furumi.idleMs")?.toLong() ?: 3000
            // Small steps of Robolectric's clock with a little real time each, so network and player threads keep up.
            for (t in 0 until idleMs step 50) {
                shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50))
                Thread.sleep(5)
            }
            val root = activity.window.decorView
            val bmp = Bitmap.createBitmap(root.width.takeIf { it > 0 } ?: 822, root.height.takeIf { it > 0 } ?: 1782, Bitmap.Config.ARGB_8888)
            root.draw(Canvas(bmp))
            val out = File(System.getProperty("user.dir"), "target/app-start.png")
            out.parentFile!!.mkdirs()
            out.outputStream().use { bmp.compress(Bitmap.CompressFormat.PNG, 100, it) }
            println("screen: $out (${bmp.width}x${bmp.height})")
            println("texts on screen:")
            texts(root).forEach { println("  $it") }
        } finally {
            server?.stop()
        }
    }

    /** Texts under [v]: Compose semantics trees (labels, [text-field contents]) and shown TextViews. */
    private fun texts(v: View): List<String> {
        val out = mutableListOf<String>()
        fun walk(n: SemanticsNode) {
            n.config.getOrNull(SemanticsProperties.Text)?.forEach { out += it.text }
            n.config.getOrNull(SemanticsProperties.EditableText)?.let { out += "[${it.text}]" }
            n.children.forEach { walk(it) }
        }
        if (v is RootForTest) walk(v.semanticsOwner.unmergedRootSemanticsNode)
        if (v is TextView && v.isShown && v.text.isNotEmpty()) out += v.text.toString()
        if (v is ViewGroup) for (i in 0 until v.childCount) out += texts(v.getChildAt(i))
        return out
    }
}
