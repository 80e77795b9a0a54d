/*
 * Zero-argument action over a DrawState. Kind 0 returns the state unchanged. Any other kind resets
 * it and returns Unit: visibility, active flag, the four boolean flags, color, both scales,
 * buffer, offset and elapsed time.
 */
package unnamed

import kotlin.jvm.internal.Lambda

class StateResetAction(@JvmField val state: DrawState, @JvmField val kind: Byte) : Lambda<Any?>(0), Function0<Any?> {
    override fun invoke(): Any? {
        val state = this.state
        if (kind.toInt() == 0) {
            return state
        }
        val visible = state.visible
        visible.setValue(false)
        state.setActive(false)
        val flags = state.flags
        (flags.first as androidx.compose.runtime.t).setValue(false)
        (flags.second as androidx.compose.runtime.t).setValue(false)
        (flags.third as androidx.compose.runtime.t).setValue(false)
        (flags.fourth as androidx.compose.runtime.t).setValue(false)
        state.color = androidx.compose.ui.graphics.b.f
        state.primaryScale = 1.0f
        state.secondaryScale = 1.0f
        val buffer = state.buffer
        if (buffer != null) {
            // Nulls every buffer slot and zeroes the count but keeps the same array.
            buffer.items.fill(null)
            buffer.count = 0
        }
        state.offset = Points.ORIGIN
        state.elapsed = 0L
        return Unit
    }
}
