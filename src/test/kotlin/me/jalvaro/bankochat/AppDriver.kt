package me.jalvaro.bankochat

import android.content.Intent
import android.graphics.Bitmap
import android.graphics.Canvas
import android.os.Looper
import android.os.SystemClock
import android.view.View
import android.view.ViewGroup
import androidx.compose.runtime.snapshots.Snapshot
import androidx.compose.ui.platform.ViewRootForTest
import androidx.compose.ui.semantics.SemanticsActions
import androidx.compose.ui.semantics.SemanticsNode
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.semantics.getOrNull
import androidx.compose.ui.text.AnnotatedString
import java.net.BindException
import java.time.Duration
import java.time.Instant
import kotlinx.coroutines.runBlocking
import me.jalvaro.bankochat.core.ChatNode
import me.jalvaro.bankochat.core.crypto.Identity
import me.jalvaro.bankochat.core.crypto.SoftwareIdentity
import me.jalvaro.bankochat.core.storage.Profile
import org.junit.Assert.fail
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import stubs.RelayServer

/** Starts MainActivity as the launcher does and works its screen through Compose semantics. */
class AppDriver(intent: Intent? = null) {
    init {
        // Robolectric's clock starts in the past, while java.time, which tells what today is,
        // reads the real one; set the first to the second so today's messages are today's.
        SystemClock.setCurrentTimeMillis(Instant.now().toEpochMilli())
    }

    val controller: ActivityController<MainActivity> =
        (if (intent == null) Robolectric.buildActivity(MainActivity::class.java)
        else Robolectric.buildActivity(MainActivity::class.java, intent)).setup()
    val activity: MainActivity get() = controller.get()

    init {
        started += this
    }

    /** Runs the main thread, and lets the relay and IO threads work, until [done] holds. */
    fun waitFor(what: String, done: () -> Boolean) {
        repeat(400) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20))
            draw()
            if (done()) return
            Thread.sleep(10)
        }
        fail("Timed out waiting for $what; the screen shows ${texts()}")
    }

    fun texts(): List<String> = nodes().flatMap { textOf(it) }

    fun shows(text: String): Boolean = texts().any { text in it }

    fun await(text: String) = waitFor("\"$text\"") { shows(text) }

    fun click(text: String) {
        await(text)
        val node = nodes().first { n -> textOf(n).any { it == text } && SemanticsActions.OnClick in n.config }
        if (SemanticsProperties.Disabled in node.config) fail("\"$text\" is disabled; the screen shows ${texts()}")
        node.config[SemanticsActions.OnClick].action!!.invoke()
        idle()
    }

    fun isEnabled(text: String): Boolean {
        await(text)
        return nodes().first { n -> textOf(n).any { it == text } }.config.getOrNull(SemanticsProperties.Disabled) == null
    }

    /** Types into the field whose placeholder or text is [field]. */
    fun type(field: String, value: String) {
        await(field)
        var node: SemanticsNode? = nodes().first { n -> textOf(n).any { it == field } }
        while (node != null && SemanticsActions.SetText !in node.config) node = node.parent
        node!!.config[SemanticsActions.SetText].action!!.invoke(AnnotatedString(value))
        idle()
    }

    /** Types into the [index]th text field on the screen, counted from the top. */
    fun type(index: Int, value: String) {
        val node = nodes().filter { SemanticsActions.SetText in it.config }[index]
        node.config[SemanticsActions.SetText].action!!.invoke(AnnotatedString(value))
        idle()
    }

    /** Leaves through settings, as a user quits. */
    fun quit() {
        click("settings")
        click("quit Banko Chat")
    }

    fun idle() {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(300))
        draw()
    }

    /** Draws a frame, as the screen would; Compose settles animated content on drawing. */
    private fun draw() {
        // Compose's own notifier runs on the first test's main looper only, so state that the
        // test or a callback writes is announced here.
        Snapshot.sendApplyNotifications()
        val view = activity.window.decorView
        if (view.width > 0) view.draw(Canvas(Bitmap.createBitmap(view.width, view.height, Bitmap.Config.ARGB_8888)))
    }

    /** Picks a username on the welcome screen and waits for the home list. */
    fun signUp(username: String) {
        type("@yourname", username)
        click("start")
        await("Conversations")
    }

    private fun textOf(node: SemanticsNode): List<String> =
        (node.config.getOrNull(SemanticsProperties.Text).orEmpty() +
            listOfNotNull(node.config.getOrNull(SemanticsProperties.EditableText))).map { it.text }

    private fun nodes(): List<SemanticsNode> {
        val root = findRoot(activity.window.decorView) ?: return emptyList()
        val out = ArrayList<SemanticsNode>()
        fun walk(node: SemanticsNode) {
            out += node
            node.children.forEach(::walk)
        }
        walk(root.semanticsOwner.rootSemanticsNode)
        return out
    }

    private fun findRoot(view: View): ViewRootForTest? {
        if (view is ViewRootForTest) return view
        if (view is ViewGroup) for (i in 0 until view.childCount) findRoot(view.getChildAt(i))?.let { return it }
        return null
    }

    companion object {
        /** The relay stand-in on this machine, where stubs/hosts points the preset relay. */
        val relay: RelayServer? = try {
            RelayServer().start()
        } catch (_: BindException) {
            null
        }

        private var counter = 0
        private val started = ArrayList<AppDriver>()

        /** Ends every activity a test started, so none holds the keyboard for the next. */
        fun closeAll() {
            started.forEach { if (!it.activity.isDestroyed) it.controller.pause().stop().destroy() }
            started.clear()
        }

        /** A username no earlier test has claimed on the shared relay. */
        fun uniqueName(prefix: String) = "$prefix${System.nanoTime() % 1_000_000}${counter++}"

        /** Another person's phone: a ChatNode of the app's core, signed up on the relay. */
        fun peer(
            username: String,
            listener: ChatNode.Listener = object : ChatNode.Listener {},
            identity: Identity = SoftwareIdentity.generate(),
        ): ChatNode {
            val node = ChatNode({}, Profile(identityFingerprint = identity.fingerprintHex, displayName = username), identity, listener)
            node.start()
            node.setRelay("relay.chat.example")
            runBlocking {
                check(node.waitForRelay(10_000)) { "The peer can't reach the relay." }
                node.claimUsername(username)
            }
            return node
        }
    }
}
