/*
 * Zero-argument lambda with two behaviours chosen by kind. Kind 0 sets a boolean state to false
 * and returns Unit. Any other kind returns whether the tracker's current phase and target phase
 * are both PostExit, compared by identity.
 */
package unnamed

import kotlin.jvm.internal.Lambda

class TaggedLambda(@JvmField val target: Any?, @JvmField val kind: Byte) : Lambda<Any?>(0), Function0<Any?> {
    override fun invoke(): Any? {
        if (kind.toInt() == 0) {
            (target as androidx.compose.runtime.t).setValue(false)
            return Unit
        } else {
            val k: PhaseTracker = target as ChildPhaseTracker
            return k.currentPhase() === VisibilityPhase.PostExit && k.targetPhase.getValue() === VisibilityPhase.PostExit
        }
    }
}
