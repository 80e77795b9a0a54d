/*
 * Checks that the welcome screen keeps start disabled until a non-blank username is typed, and
 * that a valid one signs up and connects to the relay.
 */
package me.jalvaro.bankochat

import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test

class WelcomeTest : AppTestBase() {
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
