package me.jalvaro.bankochat

import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.GraphicsMode

// Compose lays out animated content right only with real graphics.
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@RunWith(RobolectricTestRunner::class)
class WelcomeTest {
    @Test
    fun startShowsWelcomeAndAValidUsernameEntersTheApp() {
        val app = AppDriver()
        app.await("Pick a username")
        assertFalse("start needs a username", app.isEnabled("start"))
        app.type("@yourname", "   ")
        assertFalse(app.isEnabled("start"))

        val name = AppDriver.uniqueName("alice")
        app.type("   ", name)
        app.click("start")
        app.await("@$name")
        assertTrue(app.shows("connected to the relay"))
    }
}
