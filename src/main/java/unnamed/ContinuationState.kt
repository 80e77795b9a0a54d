/*
 * Holds the suspended state for Steps.run. Its fields keep that call's locals and resume label
 * between suspensions, and invokeSuspend stores the resume result and re-enters Steps.run with
 * this continuation.
 */
@file:Suppress("INVISIBLE_MEMBER", "INVISIBLE_REFERENCE")

package unnamed

import kotlin.coroutines.Continuation
import kotlin.coroutines.jvm.internal.ContinuationImpl
import kotlin.jvm.internal.Ref

class ContinuationState(continuation: Continuation<Any?>?) : ContinuationImpl(continuation) {
    @JvmField var target: StepTarget? = null
    @JvmField var spec: StepSpec? = null
    @JvmField var elapsed: Ref.LongRef? = null
    @JvmField var state: StepState? = null
    @JvmField var count = 0
    @JvmField var fraction = 0.0f
    @JvmField var result: Any? = null
    @JvmField var label = 0

    override fun invokeSuspend(result: Result<Any?>): Any? {
        this.result = result
        // Sets the sign bit and keeps the low bits, so label 1 becomes 0x80000001.
        label = label or Int.MIN_VALUE
        return Steps.run(null, null, null, this)
    }
}
