/*
 * Decides whether two node trees show the same element for a selector by comparing sets of
 * attribute values. The attributes to compare come from what the selector and its nested selectors
 * set. For each one, every value found in the first tree must also appear in the second.
 */
package app.input

object SelectorMatcher {

    private enum class MatchAttribute(private val extractor: (ViewNode) -> String) {
        RESOURCE_ID({ it.resourceId.substringAfterLast('/') }),
        CONTENT_DESC({ it.contentDescription }),
        HINT({ it.hint });

        /**
         * Values are trimmed and blank ones are dropped, so nodes without the attribute add
         * nothing to the set.
         */
        fun valuesFrom(tree: NodeTree): Set<String> =
            tree.nodes.mapNotNullTo(hashSetOf()) { extractor(it).trim().takeIf { value -> value.isNotBlank() } }
    }

    fun isSameElement(
        first: NodeTree,
        second: NodeTree,
        selector: Selector,
    ): Boolean {

        val selectors = listOf(selector) + SelectorUtils.nestedSelectors(selector)
        val hasIdOrText = selectors.any { it.id != null || it.text != null }
        val analyzedAttributes = attributesFromSelector(selector)
        for (attribute in analyzedAttributes) {
            val set = attribute.valuesFrom(first)
            // When any selector sets id or text, a first tree with no resource id fails here.
            // Without this check, an empty set would pass the containsAll test below.
            if (hasIdOrText && attribute == MatchAttribute.RESOURCE_ID && set.isEmpty()) return false
            // Example: ids {login} in the first tree and {login, cancel} in the second pass, but
            // the reverse fails.
            if (!attribute.valuesFrom(second).containsAll(set)) return false
        }
        return true
    }

    private fun attributesFromSelector(selector: Selector): Set<MatchAttribute> {
        val collection = hashSetOf<MatchAttribute>()
        for (part in listOf(selector) + SelectorUtils.nestedSelectors(selector)) {
            collection.addAll(attributesOf(part))
        }
        return collection
    }

    private fun attributesOf(selector: Selector): Set<MatchAttribute> {
        val set = hashSetOf<MatchAttribute>()
        val hasAnyText = selector.anyText != null

        // anyText brings in all three attributes, and text brings in both resource id and content
        // description.
        if (selector.id != null || selector.text != null || hasAnyText) set.add(MatchAttribute.RESOURCE_ID)
        if (selector.testTag != null || selector.label != null || selector.textRegex != null || selector.text != null || selector.hint != null || hasAnyText) set.add(MatchAttribute.CONTENT_DESC)
        if (selector.hint != null || hasAnyText) set.add(MatchAttribute.HINT)

        return set
    }
}
