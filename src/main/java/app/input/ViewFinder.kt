/*
 * Resolves a [Selector] against a flat [NodeTree] by node index. [NodeMatcher] tests every node,
 * each match is kept only if it stands in the required relation to some anchor node, and the
 * selector's index picks among the matches that remain. Anchors are themselves found through
 * [findCandidates], so relations can nest to any depth. The other functions are small helpers on
 * nodes and bounds for callers of the lookup.
 */
package app.input

/**
 * Finds the nodes of a [NodeTree] that a [Selector] names: [NodeMatcher] tests each node,
 * then the relations [Selector.childOf] and [Selector.siblingOf] narrow the matches, and
 * [Selector.index] picks one of them.
 */
object ViewFinder {

    /** Every match in tree order, relations applied, [Selector.index] not applied. */
    fun findCandidates(tree: NodeTree, selector: Selector): List<Int> {
        val matcher = NodeMatcher(selector)
        // Anchors are computed once before the filter runs, not once per node; null means the
        // relation is not set.
        val parents = selector.childOf?.let { anchors(tree, it) }
        val siblings = selector.siblingOf?.let { anchors(tree, it) }
        // A sibling must be a different node with the same parent index; two roots both have -1,
        // so they count as siblings.
        return tree.nodes.indices.filter { i ->
            matcher.matches(tree, i) &&
                (parents == null || parents.any { tree.isAncestor(i, it) }) &&
                (siblings == null || siblings.any { it != i && tree.nodeAt(it).parentIndex == tree.nodeAt(i).parentIndex })
        }
    }

    /** The node the selector picks: the [Selector.index]-th match (first by default), or null. */
    fun findMatchedNode(tree: NodeTree, selector: Selector): ViewNode? =
        pick(findCandidates(tree, selector), selector)?.let { tree.nodeAt(it) }

    /** Bounds of the node the selector picks, or null when there is none or it has no bounds. */
    fun findBounds(tree: NodeTree, selector: Selector): Bounds? =
        findMatchedNode(tree, selector)?.let { boundsOf(it) }

    fun nodeAt(tree: NodeTree, index: Int): ViewNode = tree.nodeAt(index)

    /** True when the centre of [b] lies inside [area]; a null [area] sets no limit. */
    fun containsPoint(b: Bounds, area: Bounds?): Boolean = area == null || area.contains(b.centerX, b.centerY)

    /** The node's bounds, or null when it reported none. */
    fun boundsOf(node: ViewNode): Bounds? = node.bounds.takeIf { it != Bounds.EMPTY }

    /**
     * Either the flag or an EditText class name is enough.
     */
    fun isEditable(node: ViewNode): Boolean = node.editable || node.className.contains("EditText")

    /** Whether [text] holds [query], both normalised, ignoring case. */
    fun textContains(text: String, query: String): Boolean =
        NodeTree.normalize(text).contains(NodeTree.normalize(query), ignoreCase = true)

    @JvmStatic
    fun selectorToString(selector: Selector): String = describe(selector)

    /** Describes the element as a step title does (StepTitles' describeElement). */
    fun describe(selector: Selector): String = selector.describeElement()

    /** Matches of a relation's selector; its own index, when set, keeps only that match. */
    private fun anchors(tree: NodeTree, selector: Selector): List<Int> {
        val all = findCandidates(tree, selector)
        return if (selector.index == null) all else listOfNotNull(pick(all, selector))
    }

    /**
     * A negative index is treated as 0, and an index past the end gives null; e.g. index 2 over
     * the matches [4, 9] picks nothing.
     */
    private fun pick(matches: List<Int>, selector: Selector): Int? =
        matches.getOrNull(selector.index?.coerceAtLeast(0) ?: 0)
}
