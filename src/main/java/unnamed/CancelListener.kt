/*
 * Cancellation listener with two modes. Kind 0 cancels a coroutine Job. Any other kind resets a
 * non-null session's selection and composition ranges to a TextSpan built from ZERO, reading
 * session.state again before each write.
 */
package unnamed

import android.os.CancellationSignal
import kotlinx.coroutines.Job

class CancelListener(@JvmField val target: Any?, @JvmField val kind: Byte) :
    CancellationSignal.OnCancelListener {
    override fun onCancel() {
        if (kind.toInt() == 0) {
            val job = target as Job
            job.cancel()
        } else {
            val session = target as EditorSession?
            if (session != null) {
                val first = session.state
                if (first != null) {
                    first.selectionRange.setValue(TextSpan(TextSpan.ZERO))
                }
                val second = session.state
                if (second != null) {
                    second.compositionRange.setValue(TextSpan(TextSpan.ZERO))
                }
            }
        }
    }
}
