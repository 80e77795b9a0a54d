/*
 * Element that creates a CallbackNode holding its callback and, on update, puts its current
 * callback into the existing node. Two elements are equal only when they hold the same callback
 * instance, so a new lambda object makes the elements unequal.
 */
package unnamed

internal class Function1Element(@JvmField val callback: Function1<Any?, Any?>) : NodeElement() {
    override fun create(): UiNode {
        val node = CallbackNode()
        node.callback = callback
        return node
    }

    override fun update(node: UiNode) {
        val callback = this.callback
        val callbackNode = node as CallbackNode
        callbackNode.callback = callback
    }

    override fun equals(other: Any?): Boolean {
        if (this === other) {
            return true
        }
        val element = other as? Function1Element ?: return false
        val b = element.callback
        return callback === b
    }

    override fun hashCode(): Int {
        return callback.hashCode()
    }
}
