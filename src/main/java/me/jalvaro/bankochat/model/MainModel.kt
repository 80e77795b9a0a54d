/*
 * Holds the app's UI state in Compose state objects and drives one ChatNode through its lifecycle.
 * initialize loads or creates the profile on the IO dispatcher, starts a node, and moves stage
 * from Loading to Welcome, Locked or Ready. The welcome form feeds completeSetup, which may first
 * ask for local network access through askForLocalNetwork and onLocalNetworkAnswer before
 * finishSetup points the node at the relay and claims the username. Node callbacks arrive through
 * Events, which posts them to the main thread and drops them once generation has moved on, so
 * conversations, byFingerprint and pages are changed on the main thread. quit disposes the node
 * and clears what it fed into these lists.
 */
package me.jalvaro.bankochat.model

import android.content.Context
import android.net.ConnectivityManager
import android.net.Network
import android.os.Handler
import android.os.Looper
import android.os.SystemClock
import android.text.format.DateFormat
import android.text.format.DateUtils
import android.util.Log
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateListOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import java.util.concurrent.CancellationException
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import me.jalvaro.bankochat.ChatService
import me.jalvaro.bankochat.Notifications
import me.jalvaro.bankochat.core.ChatMessageEvent
import me.jalvaro.bankochat.core.ChatNode
import me.jalvaro.bankochat.core.ChatNodeOptions
import me.jalvaro.bankochat.core.ContactInfo
import me.jalvaro.bankochat.core.DeliveryEvent
import me.jalvaro.bankochat.core.OutgoingMessage
import me.jalvaro.bankochat.core.PeerConnectedEvent
import me.jalvaro.bankochat.core.PeerDisconnectedEvent
import me.jalvaro.bankochat.core.PresenceEvent
import me.jalvaro.bankochat.core.crypto.Identity
import me.jalvaro.bankochat.core.crypto.KeyFingerprint
import me.jalvaro.bankochat.core.relay.RelayAddress
import me.jalvaro.bankochat.core.relay.RelayException
import me.jalvaro.bankochat.core.relay.RelayStatus
import me.jalvaro.bankochat.core.relay.Usernames
import me.jalvaro.bankochat.core.storage.Profile
import me.jalvaro.bankochat.data.AndroidProfileStore
import me.jalvaro.bankochat.data.LocalNetwork

/**
 * The shared client model behind the UI.
 */
class MainModel(private val context: Context) {

    /**
     * The same store is handed to every ChatNode built in startNode, and it is also wiped by
     * startOver.
     */
    internal val store = AndroidProfileStore(context)
    /**
     * Events and the network callback post through this handler, so node and connectivity
     * callbacks change Compose state only on the main thread.
     */
    private val main = Handler(Looper.getMainLooper())
    /**
     * SupervisorJob keeps one failed launch from cancelling the others. Main.immediate runs a
     * launch started on the main thread at once, up to its first suspension, without
     * re-dispatching.
     */
    val scope: CoroutineScope = CoroutineScope(SupervisorJob() + Dispatchers.Main.immediate)

    /**
     * Loading until initialize decides. After that it is Welcome, Locked with a message, Ready or
     * Closed, set by showWelcome, initialize, enterApp and quit.
     */
    var stage: Stage by mutableStateOf(Stage.Loading)
        private set

    /** The address baked into this build, or null when the user must enter one. */
    val presetRelay: String? = "relay.chat.example".takeIf { it.isNotBlank() }

    // The welcome flow.

    var welcomeUsername by mutableStateOf("")
    /**
     * Read by completeSetup only when presetRelay is null. initialize prefills it from the preset
     * or from the node's saved address.
     */
    var welcomeRelay by mutableStateOf("")
    /**
     * Cleared when a setup attempt passes validation, and set by each failure path of
     * completeSetup and finishSetup.
     */
    var welcomeError by mutableStateOf("")
        private set
    /**
     * True from validation until finishSetup's finally block or a local-network refusal. It blocks
     * canStart, so a second tap can't start a parallel setup.
     */
    var welcomeBusy by mutableStateOf(false)
        private set

    /** True when the user has to enter a relay, because this build has none baked in. */
    val askForRelay: Boolean get() = presetRelay == null

    /**
     * Only emptiness is checked here, after trimming, so "  " can't start. Real username rules are
     * applied later by Usernames.normalize.
     */
    val canStart: Boolean
        get() = !welcomeBusy && welcomeUsername.trim().isNotEmpty()

    /**
     * Set when the UI should ask for local network access, so a relay on a LAN
     * address can be reached.
     */
    var askForLocalNetwork by mutableStateOf(false)
        /**
         * Stays true until onLocalNetworkAnswer clears it.
         */
        internal set
    /**
     * The continuation stored by withLocalNetworkAccess. onLocalNetworkAnswer takes it and clears
     * it. A second request made before the answer replaces the first, and the first is then never
     * invoked.
     */
    internal var afterLocalNetwork: ((Boolean) -> Unit)? = null

    /**
     * Set once the user has said no, so the relay status can say what's wrong.
     */
    var localNetworkDenied by mutableStateOf(false)
        /**
         * Reset to false whenever LocalNetwork.isAllowed reports access. Otherwise it is set from
         * each answer.
         */
        private set

    // My own identity.

    internal var node: ChatNode? = null

    /**
     * Copied from node.username by refreshRelay, and set to null by quit.
     */
    var myUsername: String? by mutableStateOf(null)
        private set

    /**
     * This field and the relay fields below are a snapshot of the node, copied by refreshRelay, so
     * Compose observes them rather than the node itself.
     */
    var relayStatus: RelayStatus by mutableStateOf(RelayStatus.OFFLINE)
        private set

    var relayError: String? by mutableStateOf(null)
        private set

    var relayAddressText: String? by mutableStateOf(null)
        private set

    var relayFingerprint: String? by mutableStateOf(null)
        private set

    val myHandle: String
        get() = myUsername?.let { "@$it" } ?: ""

    /**
     * Empty when no node is running.
     */
    val myFingerprint: String
        get() = node?.fingerprintHex?.let { KeyFingerprint.formatHex(it) } ?: ""

    /** My public key, for the safety-number comparison. */
    val identityPublicKey: ByteArray?
        get() = node?.identity?.publicKey

    val isRelayOnline: Boolean get() = relayStatus == RelayStatus.ONLINE

    /**
     * The order matters. ONLINE wins, so a stale denial flag can't hide a working link. The denial
     * is checked before CONNECTING, so the user sees why the attempts can't succeed.
     */
    val relayStatusText: String
        get() = when {
            relayStatus == RelayStatus.ONLINE -> "connected to the relay"
            localNetworkDenied -> "relay unreachable · local network access is off"
            relayStatus == RelayStatus.CONNECTING -> "connecting to the relay…"
            else -> "relay unreachable · retrying"
        }

    /**
     * One line of what the relay link is doing, for the persistent statusbar
     * notification.
     */
    val statusLine: String
        get() = when (relayStatus) {
            // Unlike relayStatusText, this ignores localNetworkDenied.
            RelayStatus.ONLINE -> myUsername?.let { "online as @$it" } ?: "online"
            RelayStatus.CONNECTING -> "connecting to the relay…"
            RelayStatus.OFFLINE -> "relay unreachable · retrying"
        }

    // Conversations, and where the user currently is.

    val conversations = mutableStateListOf<ConversationModel>()
    /**
     * Index kept in step with conversations by getOrCreate, forget and quit. Event handlers that
     * don't use getOrCreate ignore fingerprints missing from it.
     */
    private val byFingerprint = HashMap<String, ConversationModel>()

    /** The open pages, bottom first. */
    val pages = mutableStateListOf<Page>()

    /**
     * Null means the home list is showing.
     */
    val currentPage: Page?
        get() = pages.lastOrNull()

    /**
     * Set only by onForeground. It decides whether markRead acts and whether an incoming message
     * raises a notification.
     */
    var isInForeground by mutableStateOf(false)
        private set
    /**
     * Guards initialize against running twice. startOver and quit reset it.
     */
    private var started = false

    /**
     * Bumped on every quit and every new start, so events from an older node
     * are dropped instead of repopulating the lists.
     */
    private var generation = 0

    // A deep link that arrives before the app is ready is remembered here.

    private var pendingOpen: String? = null

    // --- lifecycle -------------------------------------------------------------------

    /** Open the profile if there is one, otherwise ask who this is for. */
    fun initialize() {
        // Set synchronously, so a second call made before the launch below runs still returns
        // here.
        if (started) return
        started = true
        stage = Stage.Loading

        // With Main.immediate, store.exists is read on the calling main thread.
        scope.launch {
            if (!store.exists) {
                showWelcome()
                return@launch
            }

            // Cancellation is rethrown so that cancelling the scope isn't shown as a Locked
            // profile. Any other load failure locks the app with its message.
            val (profile, identity) = try {
                withContext(Dispatchers.IO) { store.load() }
            } catch (e: CancellationException) {
                throw e
            } catch (e: Exception) {
                Log.w(TAG, "Couldn't open the profile", e)
                // The service is stopped because no node is running in the Locked stage.
                ChatService.stop(context)
                stage = Stage.Locked(e.message ?: "Your Banko Chat profile can't be opened.")
                return@launch
            }

            val node = startNode(profile, identity)
            // Both a username and a relay are needed to skip the welcome form. Otherwise the
            // started node stays in place, and finishSetup reuses it.
            if (node.username != null && node.hasRelay) {
                enterApp()
            } else {
                // The preset takes priority over the node's saved address. An empty string is used
                // when neither exists.
                welcomeRelay = presetRelay ?: node.relayAddressText.orEmpty()
                // The display name is offered as the username only when it normalizes. Otherwise
                // the field is blank.
                welcomeUsername = Usernames.normalizeOrNull(profile.displayName) ?: ""
                showWelcome()
            }
        }
    }

    /**
     * Wipe the profile and start over.
     */
    fun startOver() {
        // A running node is shut down first, so it can't save into the wiped store or be reused by
        // finishSetup.
        if (node != null) quit()
        // The wipe runs on IO. Resetting started lets initialize run again, and it then re-reads
        // store.exists.
        scope.launch {
            withContext(Dispatchers.IO) { store.wipe() }
            started = false
            initialize()
        }
    }

    /**
     * Check the welcome form, then create the profile and claim the username.
     */
    fun completeSetup() {
        if (!canStart) return
        // Valid yields the canonical username. Invalid carries a message that is shown and stops
        // setup.
        val username = when (val result = Usernames.normalize(welcomeUsername)) {
            is Usernames.Result.Valid -> result.username
            is Usernames.Result.Invalid -> {
                welcomeError = result.error
                return
            }
        }

        // A preset relay always wins over what the user typed.
        val relay: String = presetRelay ?: welcomeRelay
        val address = when (val result = RelayAddress.parse(relay)) {
            is RelayAddress.Parsed.Valid -> result.address
            is RelayAddress.Parsed.Invalid -> {
                // The message says whether the user's input or the built-in address failed.
                welcomeError = if (presetRelay == null) {
                    result.error
                } else {
                    "The built-in relay address is invalid: ${result.error}"
                }
                return
            }
        }

        // Busy is set before the permission check, because the check may finish later from
        // onLocalNetworkAnswer.
        welcomeBusy = true
        welcomeError = ""

        // The continuation may run right away when access is already allowed, after the IO check,
        // or later once the user answers.
        withLocalNetworkAccess(address.host) { allowed ->
            if (allowed) finishSetup(username, relay, address)
            else {
                welcomeBusy = false
                welcomeError = "The relay at ${address.host} is on your local network, and Android keeps Banko Chat off it unless you allow it. Tap start to be asked again, or use the relay's public address."
            }
        }
    }

    /**
     * The node from initialize is reused when a profile exists but lacks a username or relay.
     * Otherwise the profile is created with the username, and a node is started.
     */
    private fun finishSetup(username: String, relay: String, relayAddress: RelayAddress) {
        scope.launch {
            try {
                val node = this@MainModel.node ?: run {
                    val (profile, identity) = withContext(Dispatchers.IO) {
                        store.create(username)
                    }
                    startNode(profile, identity)
                }

                // setRelay is skipped when the node is already online to the same host, port and
                // pinned fingerprint, so a working link is left alone.
                val connectedRelay = node.relayStatus == RelayStatus.ONLINE &&
                    isSameRelay(node.relayAddressText, relayAddress)
                if (!connectedRelay) {
                    node.setRelay(relay)
                }
                // Waits up to 12,000 ms for the relay. The username is claimed only after the link
                // is up, and the app is entered only if the claim doesn't throw.
                if (node.waitForRelay(12_000L)) {
                    node.claimUsername(username)
                    enterApp()
                } else {
                    welcomeError = "Can't reach the relay: ${node.relayError ?: "no answer"}. Check the address, or try again in a moment."
                }
            } catch (e: CancellationException) {
                throw e
            } catch (e: RelayException) {
                // Relay failures, including a refused claim, get their user-facing text from
                // ErrorText.
                welcomeError = ErrorText.describe(e)
            } catch (e: IllegalArgumentException) {
                // Argument errors carry their own message, which is shown as is.
                welcomeError = e.message.orEmpty()
            } catch (e: Exception) {
                Log.w(TAG, "Setup failed", e)
                welcomeError = "Something went wrong: ${e.message}"
            } finally {
                // Runs on every path, including cancellation, so the form never stays locked.
                welcomeBusy = false
            }
        }
    }

    /**
     * Make sure this is allowed to reach [host] if that needs local network access.
     */
    private fun withLocalNetworkAccess(host: String, then: (Boolean) -> Unit) {
        // Fast path: the continuation runs synchronously, and any earlier denial is cleared.
        if (LocalNetwork.isAllowed(context)) {
            localNetworkDenied = false
            then(true)
            return
        }

        scope.launch {
            // Runs on the IO dispatcher. A host that isn't local needs no permission, and the
            // continuation runs with true.
            val needed = withContext(Dispatchers.IO) { LocalNetwork.isLocal(host) }
            if (!needed) {
                then(true)
                return@launch
            }
            // The continuation is stored before the flag is raised, so the UI's answer always
            // finds it.
            afterLocalNetwork = then
            askForLocalNetwork = true
        }
    }

    /**
     * Called by the UI with the answer to the question above.
     *
     * On a yes the relay link is woken so it tries again.
     */
    fun onLocalNetworkAnswer(granted: Boolean) {
        // Both flags are updated before the continuation runs, so it sees the new state.
        askForLocalNetwork = false
        localNetworkDenied = !granted

        // Taken and cleared first, so a continuation that asks again isn't wiped afterwards.
        val next = afterLocalNetwork
        afterLocalNetwork = null

        // refreshRelay also runs on a refusal, so the status text picks up localNetworkDenied.
        if (granted) node?.wakeRelay()
        refreshRelay()

        next?.invoke(granted)
    }

    /**
     * Ask about local network access if the relay we are using needs it.
     */
    private fun checkLocalNetwork() {
        // Without a node or a parseable address, no question is asked.
        val host = RelayAddress.parseOrNull(node?.relayAddressText)?.host ?: return
        withLocalNetworkAccess(host) { allowed ->
            if (allowed) node?.wakeRelay()
        }
    }

    /**
     * Hosts are compared ignoring case, and ports must match. A fingerprint is compared only when
     * the wanted address pins one, so an unpinned address matches whatever fingerprint the current
     * one has.
     */
    private fun isSameRelay(current: String?, wanted: RelayAddress): Boolean {
        val parsed = RelayAddress.parseOrNull(current) ?: return false
        return parsed.host.equals(wanted.host, ignoreCase = true)
            && parsed.port == wanted.port
            && (wanted.fingerprintHex == null || wanted.fingerprintHex == parsed.fingerprintHex)
    }

    /**
     * The background service is stopped while the welcome form is shown.
     */
    private fun showWelcome() {
        ChatService.stop(context)
        stage = Stage.Welcome
    }

    /**
     * The prefix increment gives the new listener a fresh generation, so every older listener's
     * events become stale. The field is assigned before start() is called.
     */
    private fun startNode(profile: Profile, identity: Identity): ChatNode {
        val listener = Events(++generation)
        return ChatNode(
            store,
            profile,
            identity,
            listener,
            ChatNodeOptions(clock = { SystemClock.elapsedRealtime() }),
        ).also { node = it }.apply { start() }
    }

    /**
     * Does nothing without a node.
     */
    private fun enterApp() {
        val node = this.node ?: return

        // Seed the lists from whatever is already on disk.
        node.getContacts().sortedByDescending { it.lastSeen }.forEach { info ->
            onContactChanged(info)
        }
        refreshRelay()

        // Ready always begins at the home list.
        pages.clear()
        stage = Stage.Ready

        ChatService.start(context)

        // watchNetwork returns early if a callback is already registered.
        watchNetwork()
        checkLocalNetwork()

        // openConversation(String) checks the index again, and a fingerprint still unknown is
        // remembered once more.
        val pending = pendingOpen
        if (pending != null) {
            pendingOpen = null
            openConversation(pending)
        }
    }

    /**
     * Shut the node down and clear everything it fed into the screens.
     */
    fun quit() {
        // The node is detached first, so calls made during disposal see no node.
        val node = this.node
        this.node = null

        // generation is bumped before dispose, so events the old node posts from here on are
        // dropped.
        generation++
        unwatchNetwork()
        node?.dispose()

        // Each typing indicator is stopped while the conversations can still be reached.
        byFingerprint.values.forEach { it.stopTyping() }

        byFingerprint.clear()
        conversations.clear()
        pages.clear()
        myUsername = null
        relayStatus = RelayStatus.OFFLINE

        // These refer to conversations that no longer exist.
        Notifications.cancelMessages(context)
        ChatService.stop(context)

        // Lets initialize run again after Closed.
        started = false
        stage = Stage.Closed
    }

    // --- navigation ------------------------------------------------------------------

    fun showHome() {
        // The home list is an empty page stack.
        pages.clear()
    }

    fun showAdd() {
        pages += AddPage(this)
    }

    fun showSettings() {
        pages += SettingsPage(this)
    }

    /** Open the safety-number comparison for [conversation]. No-op without a key. */
    fun showVerify(conversation: ConversationModel) {
        // A safety-number comparison needs both keys. Without either, nothing opens.
        if (conversation.publicKey == null) return
        if (identityPublicKey == null) return
        pages += VerifyPage(this, conversation)
    }

    fun openConversation(conversation: ConversationModel) {
        // The stack is replaced, so back from a chat returns to the list.
        pages.clear()
        pages += ChatPage(conversation)
        markRead()
        // A connection is attempted only when the peer is reported online and no connection or
        // attempt exists.
        if (conversation.isOnline && !conversation.isConnected && !conversation.isConnecting) {
            connectTo(conversation)
        }
    }

    /**
     * Open a conversation from a deep link, or remember it until the app is
     * ready and the conversation is known.
     */
    fun openConversation(fingerprint: String) {
        val conversation = byFingerprint[fingerprint]
        // A deep link opens only when the app is Ready and the conversation is known. Otherwise it
        // waits in pendingOpen.
        if (stage == Stage.Ready && conversation != null) {
            openConversation(conversation)
        } else {
            pendingOpen = fingerprint
        }
    }

    /** Go back one page. False at the list, so the system can leave the app. */
    fun back(): Boolean {
        // When a page is removed, markRead runs in case the page now on top is a chat.
        if (pages.isEmpty()) return false
        pages.removeAt(pages.lastIndex)
        markRead()
        return true
    }

    /**
     * Coming to the front clears unread for the open chat and wakes the relay link.
     */
    fun onForeground(active: Boolean) {
        isInForeground = active
        if (active) {
            markRead()
            node?.wakeRelay()
        }
    }

    /**
     * Acts only in the foreground with a chat on top. It zeroes that chat's unread count and
     * cancels its notification.
     */
    private fun markRead() {
        val conversation = (currentPage as? ChatPage)?.conversation ?: return
        if (!isInForeground) return
        conversation.unreadCount = 0
        Notifications.cancelMessage(context, conversation.fingerprint)
    }

    // --- actions ---------------------------------------------------------------------

    fun connectTo(conversation: ConversationModel) {
        // The isConnecting flag keeps duplicate attempts from starting. Failures are only logged.
        // isConnected itself is set by the onPeerConnected event, not here.
        val node = this.node ?: return
        if (conversation.isConnected || conversation.isConnecting) return
        conversation.isConnecting = true
        scope.launch {
            try {
                node.connect(conversation.fingerprint).await()
            } catch (e: CancellationException) {
                throw e
            } catch (e: Exception) {
                Log.d(TAG, "connect failed: ${e.message}")
            } finally {
                // Cleared on every path, so a failed attempt can be retried.
                conversation.isConnecting = false
            }
        }
    }

    /**
     * Forget [conversation]: the contact, its place in the list and its notification.
     */
    fun forget(conversation: ConversationModel) {
        // The contact is forgotten in the node and removed from both lists, its typing and
        // notification are cleared, and the stack returns home.
        node?.forgetContact(conversation.fingerprint)
        byFingerprint.remove(conversation.fingerprint)
        conversations.remove(conversation)
        conversation.stopTyping()
        Notifications.cancelMessage(context, conversation.fingerprint)
        showHome()
    }

    /**
     * Record that the user has confirmed out of band that [conversation]'s safety
     * number matches the one shown on their device.
     */
    fun setVerified(conversation: ConversationModel, verified: Boolean) {
        // The model is updated at once rather than waiting for a contact event.
        node?.setVerified(conversation.fingerprint, verified)
        conversation.isVerified = verified
        conversation.addSystem(
            if (verified) "you marked this contact as verified"
            else "verification removed",
        )
    }

    /**
     * Exceptions from the node propagate to the caller. Without a node it simply returns.
     */
    suspend fun addByUsername(username: String) {
        val node = this.node ?: return
        val contact = node.addContactByUsername(username)
        onContactChanged(contact)
        // The added contact's conversation is opened straight away.
        byFingerprint[contact.fingerprint]?.let { openConversation(it) }
    }

    fun setRelay(address: String?) {
        node?.setRelay(address)
        refreshRelay()
        checkLocalNetwork()
    }

    /**
     * Throws IllegalStateException when no node is running.
     */
    suspend fun claimUsername(username: String): String {
        val node = this.node ?: error("Not started.")
        val claimed = node.claimUsername(username)
        refreshRelay()
        return claimed
    }

    /**
     * Throws when no node is running, unlike sendTyping, which does nothing then.
     */
    fun sendMessage(fingerprint: String, text: String): OutgoingMessage {
        val node = this.node ?: error("Banko Chat isn't running.")
        return node.sendMessage(fingerprint, text)
    }

    fun sendTyping(fingerprint: String) {
        node?.sendTyping(fingerprint)
    }

    /** Move a conversation to the top of the list after it has a new message. */
    fun onMessageAdded(conversation: ConversationModel) {
        // Index 3 is removed and reinserted at 0. Index 0 is already on top. A conversation not in
        // the list, -1, is left alone.
        val index = conversations.indexOf(conversation)
        if (index > 0) {
            conversations.removeAt(index)
            conversations.add(0, conversation)
        }
    }

    /**
     * Push the current status line to the chat service's persistent notification.
     */
    fun refreshStatusNotification() {
        ChatService.update(context, statusLine)
    }

    // --- node events (posted to the main thread by Events) -----------------------------

    private fun onPeerConnected(event: PeerConnectedEvent) {
        // The system line is added only on a change from disconnected to connected, so repeated
        // events don't duplicate it.
        val conversation = getOrCreate(event.fingerprint, event.name)
        conversation.updatePublicKey(event.publicKey)
        conversation.isContact = true
        if (!conversation.isConnected) {
            conversation.isConnected = true
            conversation.addSystem("connected · end-to-end encrypted")
        }
        conversation.isConnecting = false
    }

    private fun onPeerDisconnected(event: PeerDisconnectedEvent) {
        // Ignored for conversations not in the index.
        val conversation = byFingerprint[event.fingerprint] ?: return
        conversation.isConnected = false
        conversation.stopTyping()
        conversation.addSystem("disconnected · ${event.reason}")
    }

    private fun onMessageReceived(event: ChatMessageEvent) {
        // A new conversation gets the placeholder name "…" until a contact event supplies the real
        // one. An existing conversation keeps its name.
        val conversation = getOrCreate(event.fingerprint, "…")
        conversation.addIncoming(event)
        onMessageAdded(conversation)

        // Unread rises unless the app is in the foreground with this very chat on top. A
        // notification is shown only in the background. For example, in the foreground on the
        // list, unread goes from 2 to 3 with no notification.
        val viewing = currentPage as? ChatPage
        val visible = isInForeground && viewing?.conversation === conversation
        if (!visible) {
            conversation.unreadCount += 1
            if (!isInForeground) {
                Notifications.showMessage(
                    context,
                    conversation.fingerprint,
                    conversation.title,
                    conversation.unreadCount,
                )
            }
        }
    }

    /**
     * Contact fields are copied onto the conversation. Online status comes from the node, and it
     * is false when there is no node.
     */
    private fun onContactChanged(contact: ContactInfo) {
        val conversation = getOrCreate(contact.fingerprint, contact.name)
        conversation.name = contact.name
        conversation.username = contact.username
        conversation.isContact = true
        conversation.isVerified = contact.verified
        conversation.updatePublicKey(contact.publicKey)
        conversation.isOnline = node?.isOnline(contact.fingerprint) ?: false
    }

    /**
     * Copies the node's relay state into the observed fields, then refreshes an open settings page
     * and the service notification.
     */
    private fun refreshRelay() {
        val node = this.node
        myUsername = node?.username
        relayStatus = node?.relayStatus ?: RelayStatus.OFFLINE
        relayError = node?.relayError
        relayAddressText = node?.relayAddressText
        relayFingerprint = node?.relayFingerprint

        (currentPage as? SettingsPage)?.refreshRelay()
        ChatService.update(context, statusLine)
    }

    // --- network transitions --------------------------------------------------------------

    private var networkCallback: ConnectivityManager.NetworkCallback? = null

    /**
     * Start watching the default network, so the relay link is woken or
     * reconnected when a network becomes available.
     */
    private fun watchNetwork() {
        // Registers at most one callback until unwatchNetwork clears it.
        if (networkCallback != null) return

        // Without a ConnectivityManager the network isn't watched.
        val manager = context.getSystemService(ConnectivityManager::class.java) ?: return

        val callback = object : ConnectivityManager.NetworkCallback() {
            // The last network reported. It is read and written only inside main.post.
            private var network: Network? = null

            // onAvailable runs on a connectivity thread, so the work is posted to main.
            override fun onAvailable(network: Network) {
                main.post {
                    val previous = this.network
                    this.network = network

                    when {
                        // The first report, or the network we already have.
                        previous == null || previous == network -> node?.wakeRelay()

                        // A different network has taken over, so the old socket
                        // is pointed at somewhere that no longer exists.
                        else -> node?.reconnectRelay()
                    }
                }
            }
        }

        // If registration throws, networkCallback stays null, and a later enterApp tries again.
        try {
            manager.registerDefaultNetworkCallback(callback)
            networkCallback = callback
        } catch (e: RuntimeException) {
            Log.w(TAG, "Can't watch the network", e)
        }
    }

    private fun unwatchNetwork() {
        // The field is cleared first, so a failed unregister isn't attempted twice.
        val callback = networkCallback ?: return
        networkCallback = null
        try {
            context.getSystemService(ConnectivityManager::class.java)
                ?.unregisterNetworkCallback(callback)
        } catch (_: RuntimeException) {
        }
    }

    /**
     * A new conversation is appended at the end of the list. name is used only when one is
     * created.
     */
    private fun getOrCreate(fingerprint: String, name: String): ConversationModel {
        var conversation = byFingerprint[fingerprint]
        if (conversation == null) {
            conversation = ConversationModel(this, fingerprint, name)
            conversations.add(conversation)
            byFingerprint[fingerprint] = conversation
        }
        return conversation
    }

    // --- formatting -------------------------------------------------------------------

    fun formatWhen(millis: Long): String {
        // Zero or negative times show as empty.
        if (millis <= 0) return ""
        if (DateUtils.isToday(millis)) return formatTime(millis)
        val age = System.currentTimeMillis() - millis
        // Six days is 518,400,000 ms. Within that range the weekday is shown, otherwise month and
        // day. Yesterday at 10:00 shows as a weekday name.
        return if (age < 6 * 24 * 60 * 60 * 1000L) {
            SimpleDateFormat(
                DateFormat.getBestDateTimePattern(Locale.getDefault(), "EEE"),
                Locale.getDefault(),
            ).format(Date(millis))
        } else {
            SimpleDateFormat(
                DateFormat.getBestDateTimePattern(Locale.getDefault(), "MMMdd"),
                Locale.getDefault(),
            ).format(Date(millis))
        }
    }

    /**
     * Follows the device's 12- or 24-hour setting.
     */
    fun formatTime(millis: Long): String =
        DateFormat.getTimeFormat(context).format(Date(millis))

    /**
     * Bridges [ChatNode.Listener] onto the UI thread.
     *
     * Events carry the generation of their node and are dropped on arrival if a
     * newer node has taken over since.
     */
    private inner class Events(private val generation: Int) : ChatNode.Listener {

        // The generation is compared when the posted action runs, not when it is posted.
        private fun ui(action: () -> Unit) {
            main.post {
                if (generation == this@MainModel.generation) action()
            }
        }

        override fun onPeerConnected(event: PeerConnectedEvent) = ui { this@MainModel.onPeerConnected(event) }
        override fun onPeerDisconnected(event: PeerDisconnectedEvent) = ui { this@MainModel.onPeerDisconnected(event) }
        override fun onMessageReceived(event: ChatMessageEvent) = ui { this@MainModel.onMessageReceived(event) }
        // Delivery, typing and presence updates touch only conversations already in the index.
        override fun onDeliveryChanged(event: DeliveryEvent) = ui {
            byFingerprint[event.fingerprint]?.updateDelivery(event.messageId, event.state)
        }
        override fun onPeerTyping(fingerprint: String) = ui {
            byFingerprint[fingerprint]?.showTyping()
        }
        override fun onContactChanged(contact: ContactInfo) = ui { this@MainModel.onContactChanged(contact) }
        override fun onRelayChanged() = ui { refreshRelay() }
        override fun onPresenceChanged(event: PresenceEvent) = ui {
            byFingerprint[event.fingerprint]?.isOnline = event.online
        }
        // Log lines aren't posted. They are written directly on the calling thread.
        override fun onLog(line: String) {
            Log.d(TAG, line)
        }
    }

    private companion object {
        const val TAG = "BankoChat"
    }
}
