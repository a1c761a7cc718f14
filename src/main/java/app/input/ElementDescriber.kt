package app.input

/**
 * Records the hierarchy seen before each scroll together with the gesture sent, and describes them
 * for diagnostics.
 */
class ElementDescriber {

    private val entries = ArrayList<ScrollEntry>()

    /** Remembers the hierarchy a scroll saw before it moved and the gesture it sent. */
    fun record(before: NodeTree, sent: GestureRecord?) {
        entries.add(ScrollEntry(before, sent))
    }

    /** One line per recorded scroll, followed by the hierarchy after the last one. */
    fun describe(after: NodeTree): String =
        buildString {
            // Each entry is compared with the one recorded before it. The first entry is compared
            // against null.
            var prev: NodeTree? = null
            for ((i, e) in entries.withIndex()) {
                append("\n  [diag] scroll ${i + 1}: before ").append(describeChange(e.hierarchy, prev))
                // A scroll that sent no gesture is still listed.
                append("; sent ").append(e.sent?.describe() ?: "nothing recorded")
                prev = e.hierarchy
            }
            // The final line compares the current hierarchy with the last recorded before-state.
            append("\n  [diag] after last scroll: ").append(describeChange(after, prev))
        }

    /** The visible text of a hierarchy, tagged when it is the same as [previous]. */
    private fun describeChange(
        hierarchy: NodeTree,
        previous: NodeTree?,
    ): String {
        val marker = if (hierarchy.sameAs(previous)) " [hierarchy unchanged]" else ""
        return DiagnosticFormatter.describeVisibleText(hierarchy, ViewGeometry.largestRect(hierarchy)) + marker
    }

    /** One recorded scroll. */
    private class ScrollEntry(
        val hierarchy: NodeTree,
        val sent: GestureRecord?,
    )
}
