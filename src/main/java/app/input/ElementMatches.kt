package app.input

/**
 * Checks the summaries of [nodes]: without a [node], whether there are any; otherwise whether
 * any summary covers ([x], [y]) or differs from [node].
 */
object ElementMatches {
    fun hasMatch(nodes: NodeTree, x: Int, y: Int, node: FocusedField?): Boolean {
        val matches = ViewGeometry.focusedFields(nodes)
        return if (node == null) {
            matches.isNotEmpty() // no node given: any summary counts
        } else {
            // A single summary that is unequal to node is enough, even if it does not contain the
            // point.
            matches.any { it.containsPoint(x, y) || it != node }
        }
    }
}
