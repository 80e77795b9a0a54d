/*
 * Map entry over a fixed key and value. For kind 0, equals, hashCode and toString follow the
 * Map.Entry rules: they compare key and value, hash as the key hash xor the value hash, and print
 * key=value. Any other kind uses the default Any behaviour, which is identity-based.
 */
package unnamed

open class ReadOnlyEntry(
    @JvmField val storedKey: Any?,
    @JvmField val storedValue: Any?,
    @JvmField val kind: Byte,
) : Map.Entry<Any?, Any?> {
    final override val key: Any?
        get() = storedKey

    override val value: Any?
        get() = storedValue

    override fun equals(other: Any?): Boolean {
        if (kind.toInt() == 0) {
            val entry = other as? Map.Entry<*, *>
            // Equality and hashing read the open value getter, so a subclass that overrides value
            // changes both; key is final.
            return entry != null && entry.key == storedKey && entry.value == value
        } else {
            return super.equals(other)
        }
    }

    override fun hashCode(): Int {
        if (kind.toInt() == 0) {
            // A null key or value hashes as 0, so the entry null=null hashes to 0.
            val i = storedKey.hashCode()
            return i xor value.hashCode()
        } else {
            return super.hashCode()
        }
    }

    override fun toString(): String {
        if (kind.toInt() == 0) {
            val value = value
            return "$storedKey=$value"
        } else {
            return super.toString()
        }
    }
}
