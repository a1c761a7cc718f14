package app.input

/** [NodeTree]-backed [NodeLookup] that delegates candidate search to [ViewFinder]. */
internal object NodeTreeQuery : NodeLookup {
    /**
     * The text argument is not used; candidates come from the selector alone.
     */
    override fun findMatches(tree: NodeTree, selector: Selector, text: String): List<Int> =
        ViewFinder.findCandidates(tree, selector)

    override fun nodeLabel(tree: NodeTree, index: Int): String = tree.nodeAt(index).label
}
