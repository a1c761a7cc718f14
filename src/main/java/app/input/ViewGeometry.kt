package app.input

/** Geometry over a [NodeTree]: the visible and root areas, overlap, and the editable views at a point. */
internal object ViewGeometry {
    /** Bounding box of the largest visible on-screen component, or null if none. */
    fun largestRect(nodes: NodeTree): Bounds? =
        nodes.nodes.asSequence()
            .filter { it.visible }
            .mapNotNull { ViewFinder.boundsOf(it) }
            .filter { it.width > 0 && it.height > 0 }
            .maxByOrNull { it.area }

    /**
     * Bounding box covering every root with non-empty bounds, or null if there
     * is none.
     */
    fun unionRect(nodes: NodeTree): Bounds? =
        nodes.rootIndices
            .mapNotNull { ViewFinder.boundsOf(nodes.nodes[it])?.takeIf { b -> b.width > 0 && b.height > 0 } }
            .reduceOrNull { acc, b ->
                Bounds(
                    left = minOf(acc.left, b.left),
                    top = minOf(acc.top, b.top),
                    right = maxOf(acc.right, b.right),
                    bottom = maxOf(acc.bottom, b.bottom)
                )
            }

    /** A null or empty [a] overlaps nothing; a null [b] counts as overlapping any non-empty [a]. */
    fun overlapsBounds(a: Bounds?, b: Bounds?): Boolean {
        // A zero- or negative-size [a] overlaps nothing, whatever [b] is.
        if (a == null || a.width <= 0 || a.height <= 0) return false
        // A missing [b] sets no limit, so any non-empty [a] passes.
        if (b == null) return true
        // Strict comparisons: boxes that only share an edge, such as right 100 against left 100, don't
        // overlap.
        return a.right > b.left && a.left < b.right && a.bottom > b.top && a.top < b.bottom
    }

    /**
     * The editable view whose bounds overlap the target. Prefers currently-focused,
     * then clickable, then smallest area.
     */
    fun findBestMatch(nodes: NodeTree, target: Bounds): ViewNode? =
        nodes.nodes
            .filter { ViewFinder.isEditable(it) }
            .mapNotNull { node ->
                val rect = ViewFinder.boundsOf(node) ?: return@mapNotNull null
                // Nodes without bounds were already dropped; a node whose bounds miss [target] also
                // maps to null and falls out before sorting.
                rect.takeIf { b -> b.overlaps(target) }?.let { node to it }
            }
            .sortedWith(
                compareByDescending<Pair<ViewNode, Bounds>> { it.first.focused }
                    .thenByDescending { it.first.clickable }
                    .thenBy { it.second.area }
            )
            .firstOrNull()
            ?.first

    /** True if any editable view contains the point. */
    fun containsPoint(nodes: NodeTree, x: Int, y: Int): Boolean =
        nodes.nodes.any { node ->
            ViewFinder.isEditable(node) &&
                ViewFinder.boundsOf(node)?.let { b -> x in b.left until b.right && y in b.top until b.bottom } == true
        }

    /** Summaries of the editable views that are focused. */
    fun focusedFields(nodes: NodeTree): List<FocusedField> =
        nodes.nodes
            .filter { ViewFinder.isEditable(it) && it.focused }
            .map { FocusedField(it.resourceId, it.className, ViewFinder.boundsOf(it)) }
}
