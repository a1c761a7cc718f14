package app.input

/** Builds an entry filter from a selector's clauses, or null when it has none. */
fun buildEntries(nodes: NodeTree, selector: Selector): EntryFilter? {
    val clauses = SelectorUtils.clauses(selector)
    // A selector without clauses gives null, which allowsIndex and filterIndices treat as letting
    // every index through.
    if (clauses.isEmpty()) return null
    val rules = clauses.map { (matcher, clause) ->
        EntryRule(
            kind = EntryKind.fromName(matcher.name),
            validIndices = Elements.filterIndices(nodes, clause, strict = matcher.isStrict),
            select = clause.position(),
        )
    }
    return EntryFilter(TreeNodeSource(nodes), rules)
}

/** Checks whether the filter allows a node index; without a filter every index passes. */
fun allowsIndex(filter: EntryFilter?, index: Int): Boolean = filter == null || filter.allows(index)

/** Narrows the indices through the filter; without a filter they pass unchanged. */
fun filterIndices(filter: EntryFilter?, indices: List<Int>): List<Int> =
    filter?.narrow(indices) ?: indices
