/*
 * Builds a multi-line diagnostic string describing the last hierarchy read after a lookup.
 * buildDiagnostic derives a read mode, asks the recorder for a verdict, then appends the read
 * header, near misses for the selector, the last input and the recorder's report lines, in that
 * order. describeVisibleText separately summarises on-screen text.
 */
package app.input

internal object DiagnosticFormatter {

    fun buildDiagnostic(
        session: EventRecorder,
        liveTree: NodeTree,
        selector: String?,
        hierarchyReadWasEmpty: Boolean,
    ): String {
        val sb = StringBuilder()
        val sdkVerdict = session.livenessVerdict(resolveReadMode(liveTree, hierarchyReadWasEmpty))

        sb.append("[diag] Last read: ")
        // A timestamp of zero or below means no read was recorded, so the header omits age and
        // node count.
        if (session.timestamp <= 0L) {
            sb.append("none")
            if (sdkVerdict == null) sb.append(", ").append("no hierarchy was read")
        } else {
            sb.append(if (session.servedFromCache) "cached dump" else "fresh dump")
            // Age is the current time minus the read timestamp; a read at 1000 ms reported at 1250
            // ms prints "250 ms old".
            sb.append(", ").append(System.currentTimeMillis() - session.timestamp).append(" ms old")
            sb.append(", ").append(liveTree.nodeCount).append(" nodes")
        }
        sdkVerdict?.let { sb.append("\n  ").append(it.diagnosticLine()) }

        if (selector != null) {
            val misses = findNearMisses(liveTree, selector)
            sb.append("\n  [diag] Near misses for '").append(selector).append("': ")
            sb.append(
                if (misses.isEmpty()) "none"
                else misses.joinToString(", ") { "\"$it\"" }
            )
        }

        session.lastInput?.let { state ->
            sb.append("\n  [diag] Last input: ").append(state.describe())
        }

        for (line in session.reportLines()) sb.append("\n  ").append(line)
        return sb.toString()
    }

    /**
     * When HierarchyParser.isNonEmpty holds, the tree's own isEmpty chooses EMPTY or READ;
     * otherwise the caller's flag gives EMPTY, else NONE.
     */
    private fun resolveReadMode(
        liveTree: NodeTree,
        hierarchyReadWasEmpty: Boolean,
    ): SessionRequest = when {
        HierarchyParser.isNonEmpty(liveTree) -> if (liveTree.isEmpty) SessionRequest.EMPTY else SessionRequest.READ
        hierarchyReadWasEmpty -> SessionRequest.EMPTY
        else -> SessionRequest.NONE
    }

    /**
     * Drops nodes with blank text, no bounds or zero size; a null scrollport keeps the rest. Three
     * kept texts give "\"A\" … \"C\" (3 texts)".
     */
    internal fun describeVisibleText(hierarchy: NodeTree, scrollportBounds: Bounds?): String {
        val entries = hierarchy.nodes
            .mapNotNull { node ->
                val text = node.text.ifBlank { return@mapNotNull null }
                val bounds = ViewFinder.boundsOf(node) ?: return@mapNotNull null
                if (bounds.width <= 0 || bounds.height <= 0) return@mapNotNull null
                // A node counts as visible when its centre lies inside the scrollport.
                val inViewport = scrollportBounds == null || (
                        scrollportBounds.top <= bounds.centerY && bounds.centerY <= scrollportBounds.bottom &&
                                scrollportBounds.left <= bounds.centerX && bounds.centerX <= scrollportBounds.right
                        )
                if (inViewport) text to bounds else null
            }
            .sortedWith(compareBy({ it.second.top }, { it.second.left }))
            .map { it.first }
        if (entries.isEmpty()) return "no on-screen text"
        return "\"${entries.first()}\" … \"${entries.last()}\" (${entries.size} texts)"
    }

    /**
     * Returns at most five distinct texts or labels that share a word with the selector but fail
     * ViewFinder.textContains for it.
     */
    private fun findNearMisses(hierarchy: NodeTree, selector: String): List<String> {
        fun ViewNode.textAndLabels(): Sequence<String> = sequenceOf(text, label)

        fun String.isNewText(): Boolean =
            this.isNotBlank() && !ViewFinder.textContains(this, selector)

        fun String.containsAnyWord(words: Set<String>): Boolean =
            words.any { this.contains(it, ignoreCase = true) }

        // "Save:ok button" yields "save" and "button"; "ok" is too short. If no word is left, no
        // near misses are reported.
        val words = selector.lowercase()
            .split(' ', ':', '#', ',', '.')
            .filter { it.length >= 3 }
            .toSet()
        if (words.isEmpty()) return emptyList()
        return hierarchy.nodes.asSequence()
            .flatMap { it.textAndLabels() }
            .filter { it.isNewText() }
            .filter { it.containsAnyWord(words) }
            .distinct()
            .take(5)
            .toList()
    }
}
