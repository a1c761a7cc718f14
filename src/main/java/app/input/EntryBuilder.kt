package app.input

/** The node indices a selector allows: its matches, relations applied, narrowed to its index. */
typealias EntryFilter = Set<Int>

/** Builds an entry filter from a selector's clauses, or null when it has none. */
fun buildEntries(nodes: NodeTree, selector: Selector): EntryFilter? {
    // A selector without clauses gives null, which allowsIndex and filterIndices treat as letting
    // every index through.
    if (selector.isEmpty) return null
    val matches = ViewFinder.findCandidates(nodes, selector)
    val index = selector.index ?: return matches.toSet()
    return setOfNotNull(matches.getOrNull(index.coerceAtLeast(0)))
}

/** Checks whether the filter allows a node index; without a filter every index passes. */
fun allowsIndex(filter: EntryFilter?, index: Int): Boolean = filter == null || index in filter

/** Narrows the indices through the filter; without a filter they pass unchanged. */
fun filterIndices(filter: EntryFilter?, indices: List<Int>): List<Int> =
    filter?.let { indices.filter(it::contains) } ?: indices
