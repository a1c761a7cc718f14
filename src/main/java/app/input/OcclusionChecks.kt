package app.input

/**
 * True when there are at least two roots and a root after this node's own
 * root has bounds containing this node's center.
 */
internal fun isCoveredByLater(tree: NodeTree, idx: Int): Boolean {
    val roots = tree.rootIndices
    // With a single root, there is no later root to cover the node.
    if (roots.size < 2) return false
    val targetBounds = ViewFinder.boundsOf(tree.nodes[idx]) ?: return false
    val cx = targetBounds.centerX
    val cy = targetBounds.centerY
    val root = rootOf(tree, idx)
    // Only roots after the node's own root count. Their left and top edges are inclusive, right
    // and bottom exclusive.
    return roots.any { i ->
        i > root &&
            ViewFinder.boundsOf(tree.nodes[i])?.let {
                cx >= it.left && cx < it.right && cy >= it.top && cy < it.bottom
            } == true
    }
}

/** Walks up the parents of [idx] to the index of its root. */
private fun rootOf(tree: NodeTree, idx: Int): Int {
    var cur = idx
    // Ends at the first ancestor whose parentIndex is negative.
    while (tree.nodes[cur].parentIndex >= 0) {
        cur = tree.nodes[cur].parentIndex
    }
    return cur
}
