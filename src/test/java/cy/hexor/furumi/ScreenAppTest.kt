package cy.hexor.furumi

import android.content.Intent
import android.net.Uri
import android.view.View
import android.view.ViewGroup
import androidx.activity.ComponentActivity
import androidx.compose.ui.node.RootForTest
import androidx.compose.ui.semantics.SemanticsActions
import androidx.compose.ui.semantics.SemanticsNode
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.semantics.getOrNull
import androidx.compose.ui.text.AnnotatedString
import cy.hexor.furumi.data.local.AuthSessionStorage
import cy.hexor.furumi.di.StorageModule
import java.net.HttpURLConnection
import java.net.URL
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController

/** Runs MainActivity (or one of its dialogs alone) with its screens composed, and reads and drives them through the Compose semantics tree. */
abstract class ScreenAppTest : AppTest() {
    /** The same encrypted preferences the app's AuthSessionStorage uses. */
    val storage by lazy { AuthSessionStorage(RuntimeEnvironment.getApplication(), StorageModule.provideMoshi()) }

    fun launch(intent: Intent? = null): ActivityController<MainActivity> =
        Robolectric.buildActivity(MainActivity::class.java, intent).setup()

    private fun ComponentActivity.nodes(): List<SemanticsNode> {
        val out = mutableListOf<SemanticsNode>()
        fun walk(n: SemanticsNode) { out += n; n.children.forEach(::walk) }
        fun views(v: View) {
            if (v is RootForTest) walk(v.semanticsOwner.rootSemanticsNode)
            if (v is ViewGroup) for (i in 0 until v.childCount) views(v.getChildAt(i))
        }
        views(window.decorView)
        return out
    }

    private fun SemanticsNode.texts() = config.getOrNull(SemanticsProperties.Text).orEmpty().map { it.text } +
        listOfNotNull(config.getOrNull(SemanticsProperties.EditableText)?.text)

    /** Texts on screen, text-field contents included. */
    fun MainActivity.texts(): List<String> = nodes().flatMap { it.texts() }

    fun MainActivity.shows(text: String) = text in texts()

    fun MainActivity.awaitShown(text: String) = await("'$text' shown in ${texts()}") { shows(text) }

    /** Waits for a clickable element holding [text] and clicks it. */
    fun MainActivity.click(text: String) {
        var node: SemanticsNode? = null
        await("'$text' clickable in ${texts()}") { node = nodes().lastOrNull { text in it.texts() && SemanticsActions.OnClick in it.config }; node != null }
        node!!.config[SemanticsActions.OnClick].action!!.invoke()
    }

    /** Where the (last) element holding [text] lies in its window. */
    fun ComponentActivity.boundsOf(text: String) = nodes().last { text in it.texts() }.boundsInWindow

    /** Types [value] into the text field labelled [label]. */
    fun MainActivity.type(label: String, value: String) {
        val field = nodes().first { label in it.texts() && SemanticsActions.SetText in it.config }
        field.config[SemanticsActions.SetText].action!!.invoke(AnnotatedString(value))
    }

    /** Starts SSO on the login screen, follows the browser page the app opens and returns the callback link it redirects to. */
    fun MainActivity.ssoCallback(): Intent {
        type("Server URL", server.baseUrl)
        click("Sign in with SSO")
        var browser: Intent? = null
        await("browser opened") { browser = shadowOf(this).nextStartedActivity; browser != null }
        val page = URL(browser!!.dataString).openConnection() as HttpURLConnection
        page.instanceFollowRedirects = false
        val location = page.getHeaderField("Location").also { page.disconnect() }
        return Intent(Intent.ACTION_VIEW, Uri.parse(location)).addCategory(Intent.CATEGORY_BROWSABLE)
    }
}
