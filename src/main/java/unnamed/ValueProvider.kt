/*
 * Contract for a provider with a suspending measure over a scope and an optional block, plus a
 * float scale. isEnabled and isReady default to true, while isActive and scale must be
 * implemented.
 */
package unnamed

import kotlin.jvm.functions.Function2

interface ValueProvider {
    suspend fun measure(
        scope: ValueScope,
        block: Function2<Any?, Any?, Any>?,
    ): Any?

    fun isEnabled(): Boolean {
        return true
    }

    fun isReady(): Boolean {
        return true
    }

    fun isActive(): Boolean

    fun scale(value: Float): Float
}
