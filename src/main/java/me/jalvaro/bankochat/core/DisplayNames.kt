package me.jalvaro.bankochat.core

/** Cleans display names that peers and users give. */
object DisplayNames {
    /**
     * Drops control and format characters (such as direction overrides), folds runs of
     * whitespace into one space and trims. Null when nothing is left.
     */
    fun sanitize(name: String?): String? {
        if (name == null) return null
        val kept = name.filter { c ->
            Character.isWhitespace(c) || (!Character.isISOControl(c) && Character.getType(c) != Character.FORMAT.toInt())
        }
        return kept.trim().replace(Regex("\\s+"), " ").ifEmpty { null }
    }
}
