package app.input

/** Finds the bounding rect of the element matching [target] in [hierarchy], or null. */
fun findElement(
    hierarchy: NodeTree,
    target: Selector,
): Bounds? {
    // Without a usable text query, matching falls back to ViewFinder's own lookup.
    val query = extractQueryText(target) ?: return ViewFinder.findBounds(hierarchy, target)
    val matches = ViewFinder.findCandidates(hierarchy, target).filter { matchesText(hierarchy, it, query) }
    // An index past the last match gives null rather than throwing.
    val node = matches.getOrNull(extractIndex(target))?.let { ViewFinder.nodeAt(hierarchy, it) } ?: return null
    // Bounds are returned only when containsPoint holds against the union rect of the hierarchy.
    return if (ViewFinder.containsPoint(node.bounds, ViewGeometry.unionRect(hierarchy))) node.bounds else null
}

/** Finds the node matched by [target], or null. */
fun findNodeMatch(
    hierarchy: NodeTree,
    target: Selector,
): ViewNode? {
    val query = extractQueryText(target) ?: return ViewFinder.findMatchedNode(hierarchy, target)
    val nodeIndex =
        ViewFinder
            .findCandidates(hierarchy, target)
            .filter { matchesText(hierarchy, it, query) }
            .getOrNull(extractIndex(target))
    return nodeIndex?.let { hierarchy.nodes[it] }
}

/** Returns true when this node's text or content-desc matches the given query string. */
fun matchesText(
    hierarchy: NodeTree,
    nodeIndex: Int,
    query: String,
): Boolean {
    val node = hierarchy.nodes[nodeIndex]
    // A blank text or content-desc never matches. The query is never blank, because
    // extractQueryText drops blank queries.
    if (node.text.isNotBlank() && hierarchy.textAt(nodeIndex) == query) return true
    return node.contentDescription.isNotBlank() && hierarchy.contentDescAt(nodeIndex) == query
}

/** Extracts a non-blank text query from the selector, or null if no text criterion is present. */
private fun extractQueryText(target: Selector): String? =
    target.text?.takeIf { it.isNotBlank() }?.let { NodeTree.normalize(it) }?.takeIf { it.isNotEmpty() }

/** Returns the zero-based match index from the selector, defaulting to 0. */
private fun extractIndex(target: Selector): Int = target.index?.coerceAtLeast(0) ?: 0
