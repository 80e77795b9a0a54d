/*
 * Drives MainActivity end to end through AppDriver, one scenario per subclass of AppTestBase, with
 * a ChatNode peer playing Bob on the other side of the relay. A test builds a driver, signs up,
 * adds Bob through the add screen and then asserts on the text the screen shows, while Bob's
 * listener records what he receives into bobReceived. The base class disposes every peer it made
 * once each test ends, after AppDriver.closeAll. answerLocalNetwork plays the system's part of a
 * runtime permission request, so a test can grant or refuse local network access.
 */
package me.jalvaro.bankochat

import android.app.NotificationManager
import android.content.Intent
import android.content.pm.PackageManager
import android.net.Uri
import android.os.Build
import java.security.KeyStore
import java.util.concurrent.CopyOnWriteArrayList
import me.jalvaro.bankochat.core.ChatMessageEvent
import me.jalvaro.bankochat.core.ChatNode
import me.jalvaro.bankochat.core.crypto.Identity
import me.jalvaro.bankochat.core.crypto.SoftwareIdentity
import me.jalvaro.bankochat.data.LocalNetwork
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.GraphicsMode
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.util.ReflectionHelpers

/**
 * The app's jobs, each run from MainActivity against the relay stand-in. Each class holds one
 * test, and the pom gives each class a fresh JVM: Compose's snapshot notifier only lives on the
 * main looper of the first test in a process.
 */
// Compose lays out animated content right only with real graphics.
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@RunWith(RobolectricTestRunner::class)
abstract class AppTestBase {
    /**
     * Every node made by bob() or by a test goes here so close() can dispose it after the test.
     */
    protected val peers = ArrayList<ChatNode>()
    /**
     * A copy-on-write list, so the test thread can scan it in waitFor while Bob's listener appends
     * to it.
     */
    protected val bobReceived = CopyOnWriteArrayList<ChatMessageEvent>()
    protected val bobName = AppDriver.uniqueName("bob")

    @After
    fun close() {
        AppDriver.closeAll()
        peers.forEach { it.dispose() }
    }

    /**
     * Each call starts a new node under bobName whose listener appends every message it gets to
     * bobReceived.
     */
    protected fun bob(): ChatNode = AppDriver.peer(bobName, object : ChatNode.Listener {
        override fun onMessageReceived(event: ChatMessageEvent) { bobReceived += event }
    }).also { peers += it }

    /** Signs up, adds Bob through the add screen and waits in his chat. */
    protected fun chatWithBob(app: AppDriver): ChatNode {
        // Bob's node has to exist before the add screen looks up his name, so it comes up first.
        val bob = bob()
        app.signUp(AppDriver.uniqueName("alice"))
        addBob(app)
        app.await("online · ")
        return bob
    }

    /** Adds Bob through the add screen, which opens his chat. */
    protected fun addBob(app: AppDriver) {
        // The first click opens the add screen, the field is found by its '@theirname' hint, and
        // the second click submits the name.
        app.click("add")
        app.type("@theirname", "@$bobName")
        app.click("add")
    }

    protected val notifications get() =
        shadowOf(RuntimeEnvironment.getApplication().getSystemService(NotificationManager::class.java)).allNotifications

    /**
     * The request answered last, compared by identity so a second ask in the same test is waited
     * for instead of the old request being answered again.
     */
    private var answered: Any? = null

    protected fun answerLocalNetwork(app: AppDriver, granted: Boolean) {
        val shadow = shadowOf(app.activity)
        // Waits until the activity has asked for the local network permission in a request other
        // than the one answered last.
        app.waitFor("the local network question") {
            val asked = shadow.lastRequestedPermission
            asked !== answered && asked?.requestedPermissions?.contains(LocalNetwork.PERMISSION) == true
        }
        val request = shadow.lastRequestedPermission
        // Android holds a granted permission from the answer on.
        if (granted) shadowOf(app.activity.application).grantPermissions(LocalNetwork.PERMISSION)
        val result = if (granted) PackageManager.PERMISSION_GRANTED else PackageManager.PERMISSION_DENIED
        // The system clears this as it answers; a request while it is set is cancelled.
        ReflectionHelpers.setField(app.activity, "mHasCurrentPermissionsRequest", false)
        // Hands the answer straight to the activity under the request's own code, as the system
        // would once the dialog closes.
        @Suppress("DEPRECATION")
        app.activity.onRequestPermissionsResult(request.requestCode, request.requestedPermissions, intArrayOf(result))
        // Remembered so the next call waits for a new request; idle then lets the app act on the
        // answer before the test checks the screen.
        answered = request
        app.idle()
    }
}

class ProfileIsKeptAcrossStartsAndLocksWithoutItsKeyTest : AppTestBase() {
    @Test
    fun profileIsKeptAcrossStartsAndLocksWithoutItsKey() {
        val name = AppDriver.uniqueName("carol")
        // Each AppDriver is a new start of the activity; the second must open on the saved profile
        // without asking for a username.
        AppDriver().apply { signUp(name); quit() }
        AppDriver().apply { await("@$name"); assertFalse(shows("Pick a username")); quit() }

        // Deleting the key under the 'banko.profile' alias leaves the saved profile unreadable, so
        // the next start offers only start over and close.
        KeyStore.getInstance("AndroidKeyStore").apply { load(null) }.deleteEntry("banko.profile")
        val locked = AppDriver()
        locked.await("start over")
        assertFalse(locked.shows("Conversations"))
        locked.click("close")
        assertTrue(locked.activity.isFinishing)
        // Starting over wipes the unreadable profile and asks for a username again.
        AppDriver().apply { click("start over"); signUp(AppDriver.uniqueName("carol")) }
    }
}

class AddingAContactOpensTheirChatAndUnknownNamesAreRefusedTest : AppTestBase() {
    @Test
    fun addingAContactOpensTheirChatAndUnknownNamesAreRefused() {
        val app = AppDriver()
        bob()
        app.signUp(AppDriver.uniqueName("alice"))
        app.click("add")
        app.type("@theirname", "nobody-${bobName}")
        app.click("add")
        app.await("Nobody is called")
        // The field is now found by the name it holds and retyped with Bob's name without the '@',
        // which the add screen accepts as well.
        app.type("nobody-${bobName}", bobName)
        app.click("add")
        app.await("@$bobName")
        app.await("connected · end-to-end encrypted")
    }
}

class MessagesGoBothWaysWithTheirDeliveryStateTest : AppTestBase() {
    @Test
    fun messagesGoBothWaysWithTheirDeliveryState() {
        val app = AppDriver()
        val bob = chatWithBob(app)
        app.type("Message @$bobName", "hello bob")
        app.click("send")
        // 'delivered' only shows once Bob's side has acknowledged, and the wait then also confirms
        // the text reached his node.
        app.await("delivered")
        app.waitFor("Bob to get it") { bobReceived.any { it.text == "hello bob" } }

        // Bob answers the fingerprint carried on the message he got, which is Alice's.
        bob.sendMessage(bobReceived.first().fingerprint, "hi alice")
        app.await("hi alice")
    }
}

class VerifyingMarksTheContactTest : AppTestBase() {
    @Test
    fun verifyingMarksTheContact() {
        val app = AppDriver()
        chatWithBob(app)
        app.click("verify")
        app.await("isn't verified yet")
        app.click("the numbers match — mark as verified")
        app.await("is verified.")
        app.click("back")
        app.await("you marked this contact as verified")
        assertTrue(app.shows(" · verified"))
    }
}

class ForgettingRemovesTheConversationTest : AppTestBase() {
    @Test
    fun forgettingRemovesTheConversation() {
        val app = AppDriver()
        // Bob's phone is slow to sign, so his side of each handshake takes a moment.
        val key = SoftwareIdentity.generate()
        val bob = AppDriver.peer(bobName, identity = object : Identity() {
            override val publicKey = key.publicKey
            override fun sign(data: ByteArray) = key.sign(data).also { Thread.sleep(1000) }
        }).also { peers += it }
        app.signUp(AppDriver.uniqueName("alice"))
        // Forgotten at once, while the chat still connects: the app hangs up when the dial ends.
        addBob(app)
        app.click("forget")
        // Bob's side has ended the chat once any of his contacts is no longer connected.
        app.waitFor("Bob's chat to end") { bob.getContacts().any { !bob.isConnected(it.fingerprint) } }
        app.idle()
        assertFalse(app.shows(bobName))

        addBob(app)
        app.await("online · ")
        app.click("forget")
        app.await("Conversations")
        // The chat fades out as the home screen fades in.
        app.waitFor("@$bobName to go") { !app.shows("@$bobName") }
        app.quit()
        AppDriver().apply { await("Conversations"); assertFalse(shows(bobName)) }
    }
}

class DeepLinkOpensTheConversationTest : AppTestBase() {
    @Test
    fun deepLinkOpensTheConversation() {
        val first = AppDriver()
        val bob = chatWithBob(first)
        first.click("back")
        first.quit()

        // The link names the conversation by Bob's fingerprint in hex, and a fresh start with it
        // opens his chat directly.
        val link = Intent(Intent.ACTION_VIEW, Uri.parse("bankochat://conversation/${bob.fingerprintHex}"))
        val app = AppDriver(link)
        app.await("Message @$bobName")
    }
}

class QuitEndsTheActivityTest : AppTestBase() {
    @Test
    fun quitEndsTheActivity() {
        val app = AppDriver()
        app.signUp(AppDriver.uniqueName("dave"))
        app.quit()
        app.waitFor("the activity to finish") { app.activity.isFinishing }
    }
}

class AMessageInTheBackgroundNotifiesUntilTheChatIsOpenedTest : AppTestBase() {
    @Test
    fun aMessageInTheBackgroundNotifiesUntilTheChatIsOpened() {
        val app = AppDriver()
        val bob = chatWithBob(app)
        app.type("Message @$bobName", "ping")
        app.click("send")
        app.waitFor("Bob to get it") { bobReceived.isNotEmpty() }
        app.click("back")
        // Pausing sends the app to the background, where Bob's next message has to show as a
        // notification titled with his username.
        app.controller.pause()

        val notifiedOfBob = { notifications.any { it.extras.getString("android.title") == "@$bobName" } }
        bob.sendMessage(bobReceived.first().fingerprint, "are you there?")
        app.waitFor("a notification", notifiedOfBob)

        app.controller.resume()
        app.click("@$bobName")
        app.await("are you there?")
        assertFalse(notifiedOfBob())
    }
}

class SettingsClaimANewUsernameButNotATakenOneTest : AppTestBase() {
    @Test
    fun settingsClaimANewUsernameButNotATakenOne() {
        val app = AppDriver()
        bob()
        val name = AppDriver.uniqueName("erin")
        app.signUp(name)
        app.click("settings")
        // The username field is found by the name it now holds; claiming Bob's name must be
        // refused as taken.
        app.type(name, bobName)
        app.click("claim")
        app.await("is taken")

        val newName = AppDriver.uniqueName("erin")
        app.type(bobName, newName)
        app.click("claim")
        app.await("You're @$newName")
    }
}

class SettingsChangeTheRelayTest : AppTestBase() {
    @Test
    fun settingsChangeTheRelay() {
        val app = AppDriver()
        app.signUp(AppDriver.uniqueName("frank"))
        app.click("settings")
        app.type(1, "127.0.0.1")
        app.click("save")
        app.await("Connected. The relay's key")
        app.click("back")
        app.await("connected to the relay")
        app.click("settings")
        assertTrue(app.shows("banko-relay://127.0.0.1:"))
    }
}

class ARelayOnTheLocalNetworkAsksForAccessTest : AppTestBase() {
    @Test
    fun aRelayOnTheLocalNetworkAsksForAccess() {
        // Android asks for local network access from API 37 on; the preset relay's hosts entry
        // also names a private address, so it counts as local.
        val sdk = Build.VERSION.SDK_INT
        // SDK_INT is a static field, so it is overwritten by reflection and put back in finally
        // whatever the test's outcome.
        ReflectionHelpers.setStaticField(Build.VERSION::class.java, "SDK_INT", 37)
        try {
            val app = AppDriver()
            app.type("@yourname", AppDriver.uniqueName("gina"))

            app.click("start")
            answerLocalNetwork(app, granted = false)
            // A refusal must show the local network notice and leave start enabled, so the user
            // can ask again.
            app.await("is on your local network")
            assertTrue(app.isEnabled("start"))

            // Asked again on the next tap.
            app.click("start")
            answerLocalNetwork(app, granted = true)
            app.await("Conversations")
        } finally {
            ReflectionHelpers.setStaticField(Build.VERSION::class.java, "SDK_INT", sdk)
        }
    }
}
