/*
 * Holds one screen capture as a pre-order node list linked by parent indices. It answers tree
 * queries by scanning that list, and it normalizes node text so that comparisons ignore whitespace
 * differences.
 */
package app.input

/**
 * A captured view hierarchy as a flat list of [nodes] in pre-order (an ancestor always comes
 * before its descendants). Roots come in drawing order: a later root is drawn on top.
 * [token] is the in-app SDK's dump token; [truncationReason] says why the SDK truncated it.
 */
class NodeTree(
    val nodes: List<ViewNode>,
    val token: String? = null,
    val truncationReason: String? = null,
) {
    val isEmpty: Boolean get() = nodes.isEmpty()
    val nodeCount: Int get() = nodes.size
    /**
     * Recomputed by a full scan on every read, and so is childIndices.
     */
    val rootIndices: List<Int> get() = nodes.indices.filter { nodes[it].parentIndex < 0 }

    fun nodeAt(i: Int): ViewNode = nodes[i]

    fun childIndices(i: Int): List<Int> = nodes.indices.filter { nodes[it].parentIndex == i }

    /** True when [ancestor] is a strict ancestor of [node]. */
    fun isAncestor(node: Int, ancestor: Int): Boolean {
        // Walks up the parent chain from the node's parent, so a node is never its own ancestor.
        var cur = nodes[node].parentIndex
        while (cur >= 0) {
            if (cur == ancestor) return true
            cur = nodes[cur].parentIndex
        }
        return false
    }

    fun containsClass(name: String): Boolean = nodes.any { it.className == name }

    /** Same nodes, node for node; a null [other] is never the same. */
    fun sameAs(other: NodeTree?): Boolean = other != null && nodes == other.nodes

    /** Same roots by class and package: the same screen, maybe with other content. */
    fun sameScreenAs(other: NodeTree?): Boolean {
        // Compares the roots' (class, package) pairs in order, so reordered or added roots count
        // as another screen.
        if (other == null) return false
        val mine = rootIndices.map { nodes[it].className to nodes[it].packageName }
        return mine == other.rootIndices.map { other.nodes[it].className to other.nodes[it].packageName }
    }

    /**
     * Keeps the nodes and the truncation reason and replaces only the token.
     */
    fun withToken(t: String?): NodeTree = NodeTree(nodes, t, truncationReason)

    /** True when no node has a non-zero area, as in a blank answer from the in-app SDK. */
    fun isBlank(): Boolean = nodes.none { it.bounds.area > 0 }

    /**
     * Delegates to ViewFinder.
     */
    fun findBounds(selector: Selector): Bounds? = ViewFinder.findBounds(this, selector)

    fun textAt(i: Int): String = normalize(nodes[i].text)
    fun contentDescAt(i: Int): String = normalize(nodes[i].contentDescription)
    fun labelAt(i: Int): String = normalize(nodes[i].label)
    /**
     * "com.app:id/login" gives "login". When ":id/" is missing, substringAfter returns the whole
     * id.
     */
    fun nameAt(i: Int): String = normalize(nodes[i].resourceId.substringAfter(":id/"))
    fun detailAt(i: Int): String = normalize(nodes[i].detail)

    companion object {
        private val SPACES = Regex("[\\s\\u00A0]+")

        /** Trims and collapses runs of whitespace (no-break spaces included) to one space. */
        fun normalize(s: String): String = s.replace(SPACES, " ").trim()
    }
}
