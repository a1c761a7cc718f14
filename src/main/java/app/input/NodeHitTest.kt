/*
 * Hit-tests a flat node list by scanning every node once and keeping the smallest one that
 * contains the point.
 */
package app.input

/** Finds the node under a touch point. */
internal object NodeHitTest {

    /**
     * The smallest node whose bounds contain ([x], [y]); on equal areas the later node (drawn on
     * top) wins. The result is an element of [nodes] itself, or null when no node contains the point.
     */
    fun findAt(nodes: List<ViewNode>, x: Int, y: Int): ViewNode? {
        var hit: ViewNode? = null
        for (node in nodes) {
            if (!node.bounds.contains(x, y)) continue
            // With <=, a later node of equal area replaces the earlier one.
            if (hit == null || node.bounds.area <= hit.bounds.area) hit = node
        }
        return hit
    }
}
