/*
 * Bundles many unrelated no-argument actions into one Function0: the kind byte fixed at
 * construction picks the branch that invoke runs, and target is cast to the type that branch
 * expects. Kinds 0 through 28 each have their own branch, and any other kind falls to a default
 * that reads a state value. Pairing a kind with the wrong target type only fails inside invoke,
 * with a ClassCastException. Branches that act on the target fall through to return Unit, and the
 * others return the value they compute. The largest branch, kind 8, works out a window size in
 * pixels and dp from the view's context.
 */
package unnamed

import android.app.Activity
import android.app.Application
import android.content.Context
import android.content.ContextWrapper
import android.inputmethodservice.InputMethodService
import android.os.Build
import android.os.Trace
import android.view.View
import android.view.inputmethod.BaseInputConnection
import android.view.inputmethod.InputMethodManager
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.cancel

class SwitchInvoker(@JvmField val target: Any?, @JvmField val kind: Byte) : Function0<Any?> {
    /**
     * The extra argument is ignored and the kind is always 3, so invoke returns the holder's
     * content.
     */
    constructor(target: androidx.compose.ui.graphics.a, extra: Long) : this(target, 3.toByte())

    override fun invoke(): Any? {
        when (kind.toInt()) {
            // Cancels the owner's coroutine scope and then falls through to return Unit.
            0 -> (target as ScopeOwner).scope.cancel()
            1 -> UiUtils.release(target as Releasable)
            2 -> return (target as ValueSource).compute()
            3 -> return (target as androidx.compose.ui.graphics.a as ComposeHolder).content
            4 -> return Unit
            5 -> {
                // Reaching this owner always ends in a ClassCastException.
                (target as TrackedNode).owner
                throw ClassCastException()
            }
            6 -> return target as androidx.compose.ui.text.b
            7 -> return target as ValueWrapper
            8 -> {
                val holder = target as ViewHolder
                val unspecified = PackedValues.equal(0L, 0L)
                val view = holder.view
                // When this check is false, the branch skips the context walk and returns a zero
                // pixel size, with its dp value taken from the view's density.
                if (unspecified) {
                    val viewContext = view.context
                    // Walks the wrapper chain up to the hosting Activity, InputMethodService or Application.
                    var found: Context? = null
                    var current: Context? = viewContext
                    // The walk stops at the first Activity, InputMethodService or Application. It
                    // also stops at a context that is not a ContextWrapper or has a null
                    // baseContext; in those cases found stays null and the configuration fallback
                    // below is used.
                    while (current is ContextWrapper) {
                        if (current is Activity || current is InputMethodService || current is Application) {
                            found = current
                            break
                        }
                        if (current.baseContext == null) {
                            break
                        }
                        current = current.baseContext
                    }
                    if (found != null) {
                        val config = MetricsDefaults.config
                        val sdkInt = Build.VERSION.SDK_INT
                        // SDK 34 and above uses the Api34 calculator, 30 to 33 uses the Api30 one,
                        // and older releases use the legacy one; for example, SDK 33 picks
                        // MetricsCalculatorApi30.
                        val calculator = if (sdkInt >= 34) {
                            MetricsCalculatorApi34.INSTANCE
                        } else if (sdkInt >= 30) {
                            MetricsCalculatorApi30.INSTANCE
                        } else {
                            LegacyMetricsCalculator.INSTANCE
                        }
                        val metrics = calculator.computeMetrics(found, config.option)
                        // Example: width 1080 and height 2340 pack to 0x00000438_00000924. The
                        // 0xffffffffL mask stops a negative height from sign-extending into the
                        // width bits.
                        val width = metrics.bounds().width()
                        // Packs width and height into one long.
                        val size = (0xffffffffL and metrics.bounds().height().toLong()) or (width.toLong() shl 32)
                        val dpSize = AndroidUtils.density(found).A(SizeConversions.fromIntSize(size))
                        return WindowSize(size, dpSize)
                    }
                    val configuration = viewContext.resources.configuration
                    val density = AndroidUtils.density(viewContext)
                    val dpSize = UiUtils.dpSize(
                        androidx.compose.ui.unit.b.b(configuration.screenWidthDp),
                        androidx.compose.ui.unit.b.b(configuration.screenHeightDp)
                    )
                    // pxSize holds two float bit patterns, with width in the high 32 bits and
                    // height in the low 32. Each is decoded and truncated toward zero (1079.9
                    // becomes 1079) before being repacked like the branch above.
                    val pxSize = density.g0(dpSize)
                    val width = Float.fromBits((pxSize shr 32).toInt()).toInt()
                    val size = (0xffffffffL and Float.fromBits((pxSize and 0xffffffffL).toInt()).toInt().toLong()) or
                        (width.toLong() shl 32)
                    return WindowSize(size, dpSize)
                }
                val dpSize = AndroidUtils.density(view.context).A(SizeConversions.fromIntSize(0L))
                return WindowSize(0L, dpSize)
            }
            9 -> return (target as EditorState).current()
            10 -> return ScaledItem(target as ItemSource, 0.0f)
            11 -> (target as ClosableResource).close()
            12 -> (target as UpdatableNode).update()
            13 -> {
                // getSystemService returns a nullable value, so this cast throws if no input
                // method service is available.
                val systemService = ((target as ViewRef).view as View).context.getSystemService("input_method")
                return systemService as InputMethodManager
            }
            14 -> {
                val systemService2 = ((target as ViewStateOwner).view as View).context.getSystemService("input_method")
                return systemService2 as InputMethodManager
            }
            15 -> {
                val state = (target as TreeNode).layoutState
                // The primary state is always marked pending; the secondary is marked only when it
                // exists.
                state.primary.pending = true
                val secondary = state.secondary
                if (secondary != null) {
                    secondary.pending = true
                }
            }
            16 -> {
                val controller = target as ToggleController
                // The listener is notified only while the flag reads false, and a null listener is
                // skipped.
                if (!(controller.flag.getValue() as Boolean)) {
                    val listener = controller.listener
                    if (listener != null) {
                        listener.notifyChanged()
                    }
                }
            }
            17 -> {
                val input = target as InputTarget
                return BaseInputConnection(input.view, false)
            }
            18 -> {
                val store = (target as StoreInstaller).holder.store as ValuesStore
                // A store that has already entered is left alone. If it was installed but has not
                // entered, the error is reported and the store still enters and stays marked as
                // installed.
                if (!store.entered) {
                    if (store.installed) {
                        Errors.report("ManagedValuesStore tried to enter composition twice. Did you attempt to install the same store multiple times or into two compositions?")
                    }
                    store.enter()
                    store.installed = true
                }
            }
            19 -> {
                val tracker = target as NodeTracker
                // The scheduled flag is cleared before any dispatch runs.
                tracker.scheduled = false
                val set = HashSet<TrackedNode>()
                val layoutNodes = tracker.layoutNodes
                if (layoutNodes != null) {
                    val items = layoutNodes.items
                    val size = layoutNodes.size
                    for (i in 0 until size) {
                        val node = items[i] as TreeNode
                        var keys = tracker.layoutKeys
                        if (keys == null) {
                            keys = ObjectVector()
                            tracker.layoutKeys = keys
                        }
                        // Nodes and keys are paired by index, so the key at position i belongs to
                        // the node at position i. The keys vector is created empty if it is
                        // missing.
                        val key = keys.itemAt(i) as NodeKey
                        val head: UiNode = node.nodeChain.head
                        // Only nodes whose chain head is attached are dispatched. Detached nodes
                        // are still dropped by the clear that follows.
                        if (head.attached) {
                            NodeTracker.dispatch(head, key, set)
                        }
                    }
                    layoutNodes.clear()
                    val keys = tracker.layoutKeys
                    if (keys != null) {
                        keys.clear()
                    }
                }
                val modifierNodes = tracker.modifierNodes
                if (modifierNodes != null) {
                    val items = modifierNodes.items
                    val size = modifierNodes.size
                    for (n in 0 until size) {
                        val node: UiNode = items[n] as TrackedNode
                        var keys = tracker.modifierKeys
                        if (keys == null) {
                            keys = ObjectVector()
                            tracker.modifierKeys = keys
                        }
                        val key = keys.itemAt(n) as NodeKey
                        if (node.attached) {
                            NodeTracker.dispatch(node, key, set)
                        }
                    }
                    modifierNodes.clear()
                    val keys = tracker.modifierKeys
                    if (keys != null) {
                        keys.clear()
                    }
                }
                for (node in set) {
                    node.refresh()
                }
            }
            20 -> return (target as ScopeHolder).scope as CoroutineScope
            21 -> return (target as ResolvableNode).resolve()
            22 -> return SourceWrapper(target as SourceData)
            23 -> return Registry.copyOf(target as Registry)
            24 -> {
                val dispatcher = target as PositionDispatcher
                // The pending task is cleared before dispatching. The trace section is closed in
                // finally, so it ends even if dispatch throws.
                dispatcher.pendingTask = null
                Trace.beginSection("OnPositionedDispatch")
                try {
                    dispatcher.dispatch()
                } finally {
                    Trace.endSection()
                }
            }
            25 -> {
                val lazyValue = target as LazyValue
                val factory = lazyValue.factory
                val value = lazyValue.value
                // With a null value, Checks.reject is called and null is returned only if that
                // call returns.
                if (value != null) {
                    return factory.create(lazyValue, value)
                }
                Checks.reject("Value should be initialized")
                return null
            }
            26 -> {
                val stateOwner = (target as SaveableHolder).stateOwner
                var result: Any? = null
                if (stateOwner != null) {
                    val map = emptyMap<String, Any?>()
                    val pairs: Array<Pair<String, Any?>>
                    if (map.isEmpty()) {
                        pairs = arrayOf()
                    } else {
                        val list = ArrayList<Pair<String, Any?>>(map.size)
                        for (entry in map.entries) {
                            list.add(entry.key to entry.value)
                        }
                        pairs = list.toTypedArray()
                    }
                    val bundle = AndroidUtils.bundleFrom(*pairs)
                    stateOwner.saveInto(bundle)
                    // The result is null when there is no state owner or when saveInto leaves the
                    // bundle empty.
                    if (!bundle.isEmpty) {
                        result = bundle
                    }
                }
                return result
            }
            27 -> {
                val node: HostNode = target as RegisteredNode
                // The node's work is posted to its dispatcher as a NodeTask with kind 0 rather
                // than run here.
                node.dispatcher().post(NodeTask(node, 0.toByte()))
            }
            28 -> {
                val node = target as BoxNode
                val values = UiUtils.currentValueOf(node, LocalKeys.boxValues) as BoxValues?
                node.source = values
                var copy: MutableBoxValues? = null
                // With no current value, both source and copy become null. Otherwise copy is a new
                // mutable box with the same four edges.
                if (values != null) {
                    copy = MutableBoxValues(values.left, values.top, values.right, values.bottom)
                }
                node.copy = copy
            }
            else -> return (target as androidx.compose.runtime.d0).getValue() as androidx.compose.ui.geometry.a
        }
        // Every branch that does not return earlier ends here and yields Unit.
        return Unit
    }
}
