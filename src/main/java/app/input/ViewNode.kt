package app.input

/**
 * One view of a [NodeTree]. [parentIndex] points into the tree's node list, -1 for a root.
 * [label] is the accessible name the in-app SDK reports; [status] is set on WebViews
 * ("in-app" or "loading").
 */
data class ViewNode(
    val text: String = "",
    val resourceId: String = "",
    val className: String = "",
    val packageName: String = "",
    val contentDescription: String = "",
    val hint: String = "",
    val placeholder: String = "",
    val label: String = "",
    val detail: String = "",
    val status: String = "",
    val clickable: Boolean = false,
    val longClickable: Boolean = false,
    val focusable: Boolean = false,
    val focused: Boolean = false,
    val scrollable: Boolean = false,
    val checkable: Boolean = false,
    val checked: Boolean = false,
    val enabled: Boolean = true,
    val selected: Boolean = false,
    val editable: Boolean = false,
    val group: Boolean = false,
    val visible: Boolean = true,
    val bounds: Bounds = Bounds.EMPTY,
    val parentIndex: Int = -1,
) {
    /** The entry name of [resourceId] after `:id/`, or "" when it has none. */
    val idName: String get() = resourceId.substringAfter(":id/", "")
}
