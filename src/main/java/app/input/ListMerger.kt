/*
 * Builds one node list from two dumps, swapping each paired WebView's subtree in the old dump for
 * its partner's subtree in the new dump, and renumbers parent indices to match.
 */
package app.input

/**
 * Merges two readings of one screen: [old] with the descendants of each paired WebView
 * (old index to new index in [pairs]) replaced by the descendants of its partner in [new].
 * The result keeps pre-order and [old]'s token.
 */
class ListMerger(private val old: NodeTree, private val new: NodeTree, private val pairs: Map<Int, Int>) {

    fun merge(): NodeTree {
        val out = ArrayList<ViewNode>()
        // Old index to merged index; dropped descendants have none.
        val mergedIndexOf = HashMap<Int, Int>()
        for (i in old.nodes.indices) {
            // Drops every old node lying under a paired node, since the partner's subtree takes
            // its place. Each node is checked against all pair keys.
            if (pairs.keys.any { old.isAncestor(i, it) }) continue
            val node = old.nodeAt(i)
            mergedIndexOf[i] = out.size
            // In pre-order the parent was visited first, so its merged index is known. A root
            // (parent -1) finds no entry and stays -1.
            out += node.copy(parentIndex = mergedIndexOf[node.parentIndex] ?: -1)
            val partner = pairs[i] ?: continue
            // The partner's descendants follow it in pre-order.
            val fromNew = HashMap<Int, Int>()
            fromNew[partner] = mergedIndexOf.getValue(i)
            // The partner's subtree is the unbroken run after it in pre-order, so the first node
            // that is not its descendant ends the copy.
            for (j in partner + 1 until new.nodes.size) {
                if (!new.isAncestor(j, partner)) break
                val n = new.nodeAt(j)
                fromNew[j] = out.size
                // The parent is the partner or an earlier copied descendant, so the lookup always
                // finds it.
                out += n.copy(parentIndex = fromNew.getValue(n.parentIndex))
            }
        }
        return NodeTree(out, old.token, old.truncationReason)
    }
}
