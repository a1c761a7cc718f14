package app.input

/** Questions about a [Selector] as a whole. */
object SelectorUtils {

    /**
     * True when the selector uses something the in-app SDK's `find` can't carry
     * (see [NodeFinder.toJson]): a relation, or a criterion searched on the host only.
     */
    fun isUnsupported(selector: Selector): Boolean =
        selector.childOf != null ||
            selector.siblingOf != null ||
            selector.anyText != null ||
            selector.hint != null ||
            selector.keyword != null ||
            selector.fallbackClassName != null ||
            selector.checked != null ||
            selector.sizedBounds != null

    /** The selectors of the relations, nested ones included, outermost first. */
    fun nestedSelectors(selector: Selector): List<Selector> =
        listOfNotNull(selector.childOf, selector.siblingOf).flatMap { listOf(it) + nestedSelectors(it) }
}
