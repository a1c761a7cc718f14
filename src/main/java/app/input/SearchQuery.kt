/*
 * Tests one query, normalized by NodeTree.normalize, as a case-insensitive substring of a node's
 * name, label or detail. Each check requires the raw field to be non-blank and the query to be
 * non-empty, so an empty query never matches.
 */
package app.input

/** Matches one normalized user query against resource ID, label, and detail. */
internal class SearchQuery(raw: String) {
    private val query: String = NodeTree.normalize(raw)

    fun matchesName(nodes: NodeTree, index: Int): Boolean =
        nodes.nodeAt(index).resourceId.isNotBlank() &&
            query.isNotEmpty() &&
            nodes.nameAt(index).contains(query, ignoreCase = true)

    fun matchesLabel(nodes: NodeTree, index: Int): Boolean =
        nodes.nodeAt(index).label.isNotBlank() &&
            query.isNotEmpty() &&
            nodes.labelAt(index).contains(query, ignoreCase = true)

    fun matchesDetail(nodes: NodeTree, index: Int): Boolean =
        nodes.nodeAt(index).detail.isNotBlank() &&
            query.isNotEmpty() &&
            nodes.detailAt(index).contains(query, ignoreCase = true)
}
