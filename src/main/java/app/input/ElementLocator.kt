package app.input

/** Summarizes the elements of one hierarchy capture for a query. */
class ElementLocator(
    private val hierarchySource: () -> NodeTree,
    private val textTransform: (String) -> String,
) {

    /**
     * Collects the candidate elements of the current hierarchy, together with the transformed [query]
     * and the largest right and bottom edges of all nodes.
     *
     * @return the summary, or null when the hierarchy is empty
     */
    fun find(query: String): LocatorResult? {
        val hierarchy = hierarchySource()
        // Returning here also keeps maxOf below from running on an empty collection, where it
        // throws.
        if (hierarchy.isEmpty) return null

        val searchTerm = textTransform(query)
        val nodes = hierarchy.nodes
        // Both extents cover every node, not only the ones kept as candidates.
        val widestPoint = nodes.maxOf { it.bounds.right }
        val lowestPoint = nodes.maxOf { it.bounds.bottom }
        val foundElements = nodes.indices.mapNotNull { index ->
            toCandidate(nodes[index], isInsideWebView(hierarchy, index))
        }

        return LocatorResult(searchTerm, widestPoint, lowestPoint, foundElements)
    }

    /** True when one of the ancestors of the node at [index] is a WebView. */
    private fun isInsideWebView(hierarchy: NodeTree, index: Int): Boolean {
        var parent = hierarchy.nodeAt(index).parentIndex
        // A negative parent index ends the walk at the root.
        while (parent >= 0) {
            if (hierarchy.nodeAt(parent).className == "android.webkit.WebView") return true
            parent = hierarchy.nodeAt(parent).parentIndex
        }
        return false
    }

    /** Builds the candidate summary for a single node, or returns null when it isn't worth listing. */
    private fun toCandidate(node: ViewNode, withinWebView: Boolean): ElementCandidate? {
        val rawResourceId = node.resourceId
        val resourceName = node.idName
        val simpleResourceId = when {
            resourceName.isNotBlank() -> resourceName
            // Framework ids are dropped unless idName gives a name; otherwise "com.app:id/submit"
            // becomes "submit". A blank result becomes null.
            rawResourceId.startsWith("android:id/") -> ""
            else -> rawResourceId.substringAfter(":id/")
        }.ifBlank { null }

        // Content-desc is used only when text is blank, and only when it doesn't just repeat the
        // resource name or id.
        val displayText = node.text.ifBlank { node.contentDescription.takeIf { it != resourceName && it != simpleResourceId } }
            ?.ifBlank { null }

        // A node with no id, no text and no click handler isn't worth listing.
        if (simpleResourceId == null && displayText == null && !node.clickable) return null

        val bounds = node.bounds
        return ElementCandidate(
            resourceId = simpleResourceId,
            text = displayText,
            bounds = listOf(bounds.left, bounds.top, bounds.right, bounds.bottom),
            focusable = node.focusable,
            clickable = node.clickable,
            insideWebView = withinWebView,
        )
    }
}
