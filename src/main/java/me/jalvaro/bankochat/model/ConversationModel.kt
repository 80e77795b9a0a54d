/*
 * Keeps the observable state of one peer's conversation: connection and typing flags, the draft, a
 * capped message list, and the labels the header, conversation list and composer read. Incoming,
 * system and sent messages all go through append. It sets each message's grouping header, moves
 * the last-outgoing marker, indexes messages by id for delivery updates, trims the oldest
 * messages, and refreshes the preview and activity time. The typing indicator is cleared by a
 * delayed runnable on the main looper. Sending, typing signals and time formatting are handed to
 * the owning MainModel.
 */
package me.jalvaro.bankochat.model

import android.os.Handler
import android.os.Looper
import android.os.SystemClock
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableLongStateOf
import androidx.compose.runtime.mutableStateListOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.compose.runtime.snapshots.SnapshotStateList
import java.text.NumberFormat
import java.util.HashMap
import me.jalvaro.bankochat.core.ChatMessageEvent
import me.jalvaro.bankochat.core.DeliveryState
import me.jalvaro.bankochat.core.crypto.KeyFingerprint

/** A conversation's "last activity" fallback when it has no messages yet. */
private const val NO_ACTIVITY = 0L

/** The longest message that may be sent, in characters. */
private const val MAX_MESSAGE_LEN = 16000

/**
 * The conversation with one peer.
 *
 * Everything that changes is state, so the UI updates the moment it does.
 */
class ConversationModel(
    /** The app this conversation belongs to — used to send and to format times. */
    private val owner: MainModel,
    /** The peer's key fingerprint — this conversation's identity. */
    val fingerprint: String,
    name: String,
) {

    /** Short, recognisable id for this peer — shown in the header. */
    val shortId: String = KeyFingerprint.shortIdFromHex(fingerprint)

    /** Their display name, if they have one. */
    var name by mutableStateOf(name)

    /** Their chosen @username, if they chose one. */
    var username by mutableStateOf<String?>(null)

    /** Their public key, once learned. */
    var publicKey: ByteArray? by mutableStateOf(null)
        /**
         * Written only by updatePublicKey, which ignores null or empty keys.
         */
        private set

    /** Whether they're a contact. */
    var isContact by mutableStateOf(false)

    /** Whether their key has been verified. */
    var isVerified by mutableStateOf(false)

    /** Whether there is a live connection to this peer. */
    var isConnected by mutableStateOf(false)

    /** Whether a connection to this peer is being opened. */
    var isConnecting by mutableStateOf(false)

    /** Whether they currently look online. */
    var isOnline by mutableStateOf(false)

    /** Whether they're composing a message right now. */
    var isTyping by mutableStateOf(false)
        /**
         * Changed only by showTyping, stopTyping and the delayed clearTyping runnable.
         */
        private set

    /** How many messages are waiting for you. */
    var unreadCount by mutableIntStateOf(0)

    /** What you're writing — kept as you switch conversations. */
    var draft by mutableStateOf("")
        /**
         * Set through updateDraft, so typing signals go out, and cleared only after a successful
         * send.
         */
        private set

    /**
     * Backing list, mutated only by append.
     */
    private val messages_ = mutableStateListOf<MessageModel>()

    /** The conversation, oldest first — what the message column shows. */
    val messages: SnapshotStateList<MessageModel>
        get() = messages_
    /**
     * Maps message id to message for updateDelivery; system messages have no id and are never
     * indexed, and trimmed messages are removed.
     */
    private val byId = HashMap<String, MessageModel>()

    private val handler = Handler(Looper.getMainLooper())

    /** Clears the typing indicator after a few seconds of silence. */
    private val clearTyping = Runnable { isTyping = false }
    /**
     * Timestamp of the newest non-system message, or NO_ACTIVITY until there is one; feeds
     * rightLabel.
     */
    private var lastActivity by mutableLongStateOf(NO_ACTIVITY)
    private var lastPreview by mutableStateOf("")
    /**
     * Plain field in elapsedRealtime milliseconds, used only to throttle updateDraft.
     */
    private var lastTypingSent = NO_ACTIVITY

    /** The conversation's title — their @username, or their name as shared. */
    val title: String
        get() = username?.let { "@$it" } ?: name

    val hasUnread: Boolean get() = unreadCount > 0

    /**
     * A live connection or an online presence both count as online; "connecting…" shows only when
     * neither holds.
     */
    val statusText: String
        get() = when {
            isConnected || isOnline -> "online"
            isConnecting -> "connecting…"
            else -> "offline"
        }

    val headerStatus: String
        get() = if (isTyping) "typing…" else statusText

    val headerDetails: String
        get() = "$headerStatus · $shortId · $verificationText"

    val verificationText: String
        get() = if (isVerified) "verified" else "not verified"

    /**
     * Only shown once a key is known and it is still unverified.
     */
    val showUnverifiedNotice: Boolean
        get() = !isVerified && publicKey != null

    val composerHint: String
        get() = if (isConnected || isConnecting || isOnline) "Message $title" else "Message $title — delivered when they're online"

    val subtitle: String
        get() = when {
            isTyping -> "typing…"
            // Typing overrides everything; before any non-system message there is no preview, so
            // only the status shows.
            lastPreview.isEmpty() -> statusText
            else -> "$statusText · $lastPreview"
        }

    /**
     * Unread count beats the time; with no activity, formatWhen receives NO_ACTIVITY.
     */
    val rightLabel: String
        get() = if (unreadCount > 0) "$unreadCount new" else owner.formatWhen(lastActivity)

    // --- key ---

    fun updatePublicKey(value: ByteArray?) {
        // A known key is never cleared by an empty or missing value.
        if (value == null || value.isEmpty()) return
        val current = publicKey
        // Arrays compare by reference, so contents are compared, and an identical key arriving
        // again writes no new state.
        if (current == null || !current.contentEquals(value)) {
            publicKey = value
        }
    }

    // --- transient signals ---

    /** Called on every keystroke — announces typing at most every few seconds. */
    fun updateDraft(value: String) {
        draft = value
        // The draft is still stored, but nothing is announced for an empty draft or without a live
        // connection.
        if (value.isEmpty() || !isConnected) return
        val now = SystemClock.elapsedRealtime()
        // With lastTypingSent at 10000, a keystroke at 12000 (2000 ms later) sends nothing, and
        // one at 13001 (3001 ms later) sends and resets the mark.
        if (now - lastTypingSent > 3000) {
            lastTypingSent = now
            owner.sendTyping(fingerprint)
        }
    }

    fun showTyping() {
        isTyping = true
        // Removing first keeps a single pending clear, so each call restarts the four-second
        // timeout.
        handler.removeCallbacks(clearTyping)
        handler.postDelayed(clearTyping, 4000)
    }

    fun stopTyping() {
        // Cancels the pending clear so it can't fire after a later showTyping.
        handler.removeCallbacks(clearTyping)
        isTyping = false
    }

    fun addIncoming(message: ChatMessageEvent) {
        // A message arriving means they have stopped typing.
        stopTyping()
        // The sender label is the title as it is now; later renames don't change it.
        append(MessageModel.incoming(message.messageId, message.text, message.sentAt, title))
    }

    fun addSystem(text: String) {
        append(MessageModel.system(text))
    }

    fun updateDelivery(messageId: String, state: DeliveryState) {
        // Ids that were never seen, or whose messages were trimmed, are ignored.
        byId[messageId]?.updateState(state)
    }

    // --- sending ---

    fun send() {
        // The trimmed text is what gets sent: "  hi \n" sends "hi", and a whitespace-only draft
        // does nothing.
        val text = draft.trim()
        if (text.isEmpty()) return
        // The draft is kept so it can be shortened.
        if (text.length > MAX_MESSAGE_LEN) {
            addSystem(
                "that message is too long — the limit is " +
                    "${NumberFormat.getIntegerInstance().format(MAX_MESSAGE_LEN)} characters",
            )
            return
        }
        try {
            // If this throws, nothing is appended and the draft stays.
            val message = owner.sendMessage(fingerprint, text)
            // Without a live connection the message waits in the queue.
            val state = if (isConnected) DeliveryState.SENT else DeliveryState.QUEUED
            append(MessageModel.outgoing(message.id, message.text, message.createdAt, state))
            draft = ""
            // Called only after the message is in the list.
            owner.onMessageAdded(this)
        } catch (e: Exception) {
            // The failure shows as a system line in the conversation.
            addSystem("couldn't send — ${e.message}")
        }
    }

    // --- internals ---

    private fun append(message: MessageModel) {
        // With the previous incoming message at 1,000,000 ms, an incoming one at 1,200,000 joins
        // its group, and one at 1,400,000 gets its own header.
        val last = messages_.lastOrNull()
        // Continue a group only in the same direction within five minutes — and a
        // system line starts fresh on its own.
        message.showHeader = message.isSystem || last == null || last.isSystem ||
                last.isOutgoing != message.isOutgoing ||
                message.timestamp - last.timestamp > 300_000L
        // Exactly one message holds isLastOutgoing: the old holder loses it before the new one
        // takes it.
        if (message.isOutgoing) {
            lastOutgoing?.isLastOutgoing = false
            message.isLastOutgoing = true
            lastOutgoing = message
        }
        messages_.add(message)
        // System messages have a null id and stay out of the index.
        message.id?.let { byId[it] = message }
        // The 2001st message evicts the oldest one and its index entry.
        if (messages_.size > MAX_MESSAGES) {
            messages_.removeAt(0).id?.let { byId.remove(it) }
        }
        // System lines change neither the preview nor the activity time.
        if (!message.isSystem) {
            lastActivity = message.timestamp
            // Line breaks become spaces: "a\nb" previews as "a b".
            val first = message.text.lines().joinToString(" ")
            lastPreview = if (message.isOutgoing) "you: $first" else first
        }
    }

    /** The outgoing message that should carry "delivered" — always the last one you sent. */
    private var lastOutgoing: MessageModel? = null

    private companion object {
        /**
         * The most messages kept in memory per conversation.
         */
        const val MAX_MESSAGES = 2000
    }
}
