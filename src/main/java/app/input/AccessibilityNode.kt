/*
 * Holds one reply of the in-app SDK's node lookup as plain fields whose defaults read as not
 * found, and exposes them under the names the rest of the session uses. The bounds are built only
 * when all four edges arrived.
 */
package app.input

/**
 * A node as the in-app SDK's `find`, `waitFind` and `waitGone` report it. [found] false with
 * [fallback] true means the SDK could not tell (a stale answer). [truncationReason] is set when
 * the SDK truncated the hierarchy it searched.
 */
data class AccessibilityNode(
    val found: Boolean = false,
    val fallback: Boolean = false,
    val left: Int? = null,
    val top: Int? = null,
    val right: Int? = null,
    val bottom: Int? = null,
    val text: String = "",
    val hint: String = "",
    val resourceId: String = "",
    val contentDesc: String = "",
    val className: String = "",
    val clickable: Boolean = false,
    val focused: Boolean = false,
    val enabled: Boolean = true,
    val focusedFieldFound: Boolean = false,
    val focusedField: FocusedField? = null,
    val onTextField: Boolean = false,
    val editableResolved: Boolean = false,
    val truncationReason: String? = null,
) {
    /**
     * This reads found directly, so a stale fallback reply also reports false here. Check isStale
     * to tell it apart from a real absence.
     */
    val exists: Boolean get() = found

    /** A fallback answer is inconclusive. */
    val isStale: Boolean get() = fallback

    val contentDescription: String get() = contentDesc

    /** The SDK reports a test tag as the resource id. */
    val testTag: String get() = resourceId

    /** True when the SDK resolved the node itself (the `editableResolved` reply field). */
    val isSdkResolved: Boolean get() = editableResolved

    /** The node's bounds, or null when the reply had none. */
    val bounds: Bounds?
        get() = if (left == null || top == null || right == null || bottom == null) null else Bounds(left, top, right, bottom)

    /**
     * Both factories report exists as false, and only fallback() makes isStale true.
     */
    companion object {
        fun fallback() = AccessibilityNode(found = false, fallback = true)
        fun notFound() = AccessibilityNode(found = false, fallback = false)
    }
}
