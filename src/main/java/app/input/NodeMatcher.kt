/*
 * Decides whether one node of a NodeTree satisfies a Selector, building the query objects once in
 * the constructor and reusing them on every call to matches. matches checks each set criterion in
 * a fixed order: text, label, text regex, keyword, test tag, id, then fallback class name. It
 * returns false at the first one that fails, then checks the plain attributes. A selector whose
 * only settings are attributes still matches nothing unless its isEmpty reports true, because the
 * result also needs hasCriteria.
 */
package app.input

/**
 * Prepares a [Selector] once and tests it against nodes of one [NodeTree].
 */
internal class NodeMatcher(private val spec: Selector) {
    // A blank text means no text query: such a selector matches editable nodes
    // without a description instead.
    private val textMatcher = spec.text?.takeIf { it.isNotBlank() }?.let(::SearchQuery)
    private val descriptionMatcher = spec.label?.let(::SearchQuery)
    private val resourceIdMatcher = spec.id?.let(::SearchQuery)
    /**
     * Compiled on first use; it is only read after matches has seen a non-null textRegex.
     */
    private val textPattern = lazy(LazyThreadSafetyMode.NONE) { spec.textRegex!!.toRegex() }
    /**
     * Kept only when no text, label, regex, keyword or test tag is set; an id does not drop it, so
     * id "ok" with fallback "Button" still needs the class check.
     */
    private val fallbackClassName = spec.fallbackClassName?.takeUnless {
        spec.text != null ||
            spec.label != null ||
            spec.textRegex != null ||
            spec.keyword != null ||
            spec.testTag != null
    }
    private val hasCriteria = spec.text != null ||
        spec.label != null ||
        spec.textRegex != null ||
        spec.id != null ||
        spec.testTag != null ||
        spec.keyword != null ||
        fallbackClassName != null

    fun matches(tree: NodeTree, i: Int): Boolean {
        val node = tree.nodeAt(i)
        if (spec.text != null) {
            // A null textMatcher here means spec.text is blank.
            val matched = if (textMatcher == null) {
                // A blank text asks for an editable node without a description.
                node.contentDescription.isBlank() && ViewFinder.isEditable(node)
            } else {
                // Any one of the three is enough: a query match on the name, on the label, or
                // exact equality with the raw text.
                textMatcher.matchesName(tree, i) ||
                    textMatcher.matchesLabel(tree, i) ||
                    node.text == spec.text
            }
            if (!matched) return false
        }
        if (descriptionMatcher != null &&
            !descriptionMatcher.matchesName(tree, i) &&
            !descriptionMatcher.matchesLabel(tree, i)
        ) {
            return false
        }
        if (spec.textRegex != null) {
            val regex = textPattern.value
            // Blank text and blank descriptions are skipped, so a pattern such as ".*" still
            // rejects a node whose text and description are both blank.
            val textMatch = node.text.isNotBlank() && regex.containsMatchIn(node.text)
            val descriptionMatch =
                node.contentDescription.isNotBlank() && regex.containsMatchIn(node.contentDescription)
            if (!textMatch && !descriptionMatch) return false
        }
        spec.keyword?.let { if (!hasResourceId(node, it)) return false }
        spec.testTag?.let {
            // A test tag is satisfied by an exact content description or by the resource id in
            // either form.
            val answered = node.contentDescription == it || hasResourceId(node, it)
            if (!answered) return false
        }
        spec.id?.let {
            // Never null here, since the matcher is built whenever spec.id is set.
            val matcher = resourceIdMatcher!!
            if (!matcher.matchesDetail(tree, i) &&
                !matcher.matchesName(tree, i) &&
                !matcher.matchesLabel(tree, i) &&
                node.resourceId != it
            ) {
                return false
            }
        }
        fallbackClassName?.let { if (!classNameContains(node, it)) return false }
        return matchesAttributes(tree, i) && (hasCriteria || spec.isEmpty)
    }

    private fun matchesAttributes(tree: NodeTree, i: Int): Boolean {
        val node = tree.nodeAt(i)
        spec.className?.let {
            // Case-insensitive substring, so "button" matches "android.widget.Button".
            if (!node.className.contains(it, ignoreCase = true)) return false
        }
        spec.checked?.let { if (node.checked != it) return false }
        spec.enabled?.let { if (node.enabled != it) return false }
        spec.sizedBounds?.let {
            val bounds = ViewFinder.boundsOf(node)
            // true asks for bounds with positive width and height; false asks for the opposite,
            // which missing bounds also satisfy.
            if ((bounds != null && bounds.width > 0 && bounds.height > 0) != it) return false
        }
        return true
    }

    /** The whole resource id or its name after `:id/` equals [s]. */
    private fun hasResourceId(node: ViewNode, s: String): Boolean = node.resourceId == s || node.idName == s

    private fun classNameContains(node: ViewNode, s: String): Boolean = node.className.contains(s, ignoreCase = true)
}
