/*
 * Holds the criteria of an element query in an immutable data class whose unset fields are null.
 * Equality is structural, so isEmpty compares against one shared all-default instance. It is true
 * only when every one of the eighteen fields is null.
 */
package app.input

/**
 * What identifies an element. Every field is optional; the set fields must all hold.
 *
 * [id] matches the resource id (or its name after `:id/`), [text] the text, [label] the
 * accessible label, [testTag] the exact content description or resource id, [textRegex] the
 * text or description. [index] picks the n-th match (0-based) after the relations [childOf]
 * (inside a match of that selector) and [siblingOf] (same parent as a match of it) applied.
 * [containsText] and [clickable] are only searched by the in-app SDK.
 */
data class Selector(
    val id: String? = null,
    val text: String? = null,
    val label: String? = null,
    val testTag: String? = null,
    val index: Int? = null,
    val childOf: Selector? = null,
    val siblingOf: Selector? = null,
    val containsText: String? = null,
    val textRegex: String? = null,
    val anyText: String? = null,
    val hint: String? = null,
    val keyword: String? = null,
    val className: String? = null,
    val fallbackClassName: String? = null,
    val enabled: Boolean? = null,
    val checked: Boolean? = null,
    val clickable: Boolean? = null,
    val sizedBounds: Boolean? = null,
) {
    /** True when no field is set. */
    val isEmpty: Boolean get() = this == EMPTY

    private companion object {
        val EMPTY = Selector()
    }
}
