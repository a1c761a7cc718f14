package app.input

/** The node indices a selector allows: its matches, relations applied, narrowed to its index. */
class EntryFilter(private val indices: Set<Int>) {
    fun allows(index: Int): Boolean = index in indices

    fun narrow(candidates: List<Int>): List<Int> = candidates.filter(::allows)
}

/** Builds an entry filter from a selector's clauses, or null when it has none. */
fun buildEntries(nodes: NodeTree, selector: Selector): EntryFilter? {
    // A selector without clauses gives null, which allowsIndex and filterIndices treat as letting
    // every index through.
    if (selector.isEmpty) return null
    val matches = ViewFinder.findCandidates(nodes, selector)
    val index = selector.index ?: return EntryFilter(matches.toSet())
    return EntryFilter(setOfNotNull(matches.getOrNull(index.coerceAtLeast(0))))
}

/** Checks whether the filter allows a node index; without a filter every index passes. */
fun allowsIndex(filter: EntryFilter?, index: Int): Boolean = filter == null || filter.allows(index)

/** Narrows the indices through the filter; without a filter they pass unchanged. */
fun filterIndices(filter: EntryFilter?, indices: List<Int>): List<Int> =
    filter?.narrow(indices) ?: indices
