package app.input

/** Checks on the `android.webkit.WebView`s in a [NodeTree]. */
internal object WebViewStates {

    private const val WEBVIEW = "android.webkit.WebView"

    /**
     * True if some top-level `WebView` in [nodes] has no child, other than a
     * nested `WebView`, with non-blank text or content description.
     */
    fun hasEmptyWebView(nodes: NodeTree): Boolean =
        webViewIndices(nodes).any { !hasText(nodes, it) }

    /**
     * Classifies [nodes] by the status of its top-level `WebView`s: NOT_READ
     * if there is none or any reports something other than "in-app" or
     * "loading", else LOADING if any is loading, else IN_APP.
     */
    fun classify(nodes: NodeTree): PageState {
        // Only outermost WebViews are read; nested ones don't affect the state.
        val states = webViewIndices(nodes).map { nodes.nodeAt(it).status }
        // With no WebView there is nothing to judge, so the reading counts as not ready.
        if (states.isEmpty()) return PageState.NOT_READ
        // One unrecognised status outweighs any "loading" ones.
        if (states.any { it != "in-app" && it != "loading" }) return PageState.NOT_READ
        return if (states.any { it == "loading" }) PageState.LOADING else PageState.IN_APP
    }

    /**
     * Pairs each top-level `WebView` of [old] with the text-bearing `WebView`
     * of [new] it overlaps most, and merges the two trees on those pairs.
     *
     * null when either tree has no `WebView` or nothing pairs up.
     */
    fun mergeWebViews(old: NodeTree, new: NodeTree): NodeTree? {
        // A tree without any WebView can't pair, so the index scans are skipped.
        if (!old.containsClass(WEBVIEW) || !new.containsClass(WEBVIEW)) return null

        // Only new WebViews with text can be targets; the old side needs no text.
        val withText = webViewIndices(new).filter { hasText(new, it) }
        if (withText.isEmpty()) return null

        // Join by geometry: the largest overlap wins, not the first.
        val pairs = webViewIndices(old)
            .mapNotNull { oldIndex ->
                withText.maxByOrNull { overlapArea(new.nodeAt(it), old.nodeAt(oldIndex)) }
                    ?.takeIf { newIndex -> overlapArea(new.nodeAt(newIndex), old.nodeAt(oldIndex)) > 0 }
                    ?.let { newIndex -> oldIndex to newIndex }
            }
            .toMap()
        // Null here means no old WebView overlaps any text-bearing new one.
        if (pairs.isEmpty()) return null

        return ListMerger(old, new, pairs).merge()
    }

    private fun overlapArea(a: ViewNode, b: ViewNode): Long {
        val ba = ViewFinder.boundsOf(a) ?: return 0
        val bb = ViewFinder.boundsOf(b) ?: return 0
        val w = minOf(ba.right, bb.right) - maxOf(ba.left, bb.left)
        val h = minOf(ba.bottom, bb.bottom) - maxOf(ba.top, bb.top)
        // Long keeps large areas from overflowing Int, e.g. 50000 * 50000 = 2.5e9. Touching or
        // disjoint boxes give 0.
        return if (w <= 0 || h <= 0) 0 else w.toLong() * h
    }

    /**
     * A WebView inside another WebView is skipped, so each page is counted once.
     */
    private fun webViewIndices(nodes: NodeTree): List<Int> =
        if (!nodes.containsClass(WEBVIEW)) emptyList()
        else nodes.nodes.indices.filter { nodes.nodeAt(it).className == WEBVIEW && !hasWebViewAncestor(nodes, it) }

    private fun hasWebViewAncestor(nodes: NodeTree, index: Int): Boolean {
        var parent = nodes.nodeAt(index).parentIndex
        // A negative parentIndex marks a root and ends the walk.
        while (parent >= 0) {
            if (nodes.nodeAt(parent).className == WEBVIEW) return true
            parent = nodes.nodeAt(parent).parentIndex
        }
        return false
    }

    /**
     * Text under a nested WebView doesn't count for the outer one.
     */
    private fun hasText(nodes: NodeTree, index: Int): Boolean =
        nodes.childIndices(index).any {
            val n = nodes.nodeAt(it)
            n.className != WEBVIEW && (n.text.isNotBlank() || n.contentDescription.isNotBlank())
        }

    /** What one reading, checked across every `WebView` in it, found. */
    enum class PageState {
        /** Every `WebView` reports "in-app" or "loading", none "loading". */
        IN_APP,
        /** Every `WebView` reports "in-app" or "loading", at least one "loading". */
        LOADING,
        /** No `WebView`, or one reporting another status. */
        NOT_READ
    }
}
