package me.jalvaro.bankochat.core.relay

import java.util.Locale

/**
 * Username rules for the relay directory.
 */
object Usernames {
    const val MIN_LENGTH = 3
    const val MAX_LENGTH = 24

    /** Names that cannot be taken. */
    private val reserved = setOf(
        "admin",
        "administrator",
        "everyone",
        "help",
        "moderator",
        "null",
        "official",
        "relay",
        "root",
        "security",
        "support",
        "system",
    )

    sealed interface Result {
        /** The stored spelling: lower case, no leading '@'. */
        class Valid(val username: String) : Result
        class Invalid(val error: String) : Result
    }

    fun normalize(input: String?): Result {
        var name = input?.trim().orEmpty()
        if (name.startsWith('@')) name = name.substring(1)
        name = name.lowercase(Locale.ROOT)

        if (name.length !in MIN_LENGTH..MAX_LENGTH) {
            return Result.Invalid("Usernames are $MIN_LENGTH to $MAX_LENGTH characters long.")
        }
        if (!name[0].isAsciiLetterOrDigit()) {
            return Result.Invalid("Start with a letter or a digit.")
        }
        if (name.any { !it.isAsciiLetterOrDigit() && it != '.' && it != '_' && it != '-' }) {
            return Result.Invalid("Use only letters, digits, '.', '_' and '-'.")
        }
        if (name in reserved) return Result.Invalid("@$name is reserved.")
        return Result.Valid(name)
    }

    /** Null for anything that is not a valid username. */
    fun normalizeOrNull(input: String?): String? = (normalize(input) as? Result.Valid)?.username

    private fun Char.isAsciiLetterOrDigit(): Boolean =
        this in 'a'..'z' || this in 'A'..'Z' || this in '0'..'9'
}
