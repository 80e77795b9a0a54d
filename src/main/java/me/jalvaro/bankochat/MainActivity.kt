/*
 * The app's only activity. It owns one MainModel, shows BankoRoot inside BankoTheme, tells the
 * model when it comes to the front or leaves it, and hands deep links of the form
 * bankochat://conversation/<fingerprint> to openConversation. Back presses reach model.back
 * through the BackHandler in BankoRoot.
 */
package me.jalvaro.bankochat

import android.content.Intent
import android.os.Bundle
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import me.jalvaro.bankochat.model.MainModel
import me.jalvaro.bankochat.ui.BankoRoot
import me.jalvaro.bankochat.ui.BankoTheme

class MainActivity : ComponentActivity() {

    private lateinit var model: MainModel

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        model = MainModel(applicationContext)
        model.initialize()
        open(intent)
        setContent {
            BankoTheme {
                BankoRoot(model) { finish() }
            }
        }
    }

    override fun onNewIntent(intent: Intent) {
        super.onNewIntent(intent)
        open(intent)
    }

    override fun onResume() {
        super.onResume()
        model.onForeground(true)
    }

    override fun onPause() {
        model.onForeground(false)
        super.onPause()
    }

    private fun open(intent: Intent?) {
        val link = intent?.data ?: return
        if (link.scheme == Notifications.SCHEME && link.host == Notifications.HOST) {
            link.lastPathSegment?.let { model.openConversation(it) }
        }
    }
}
