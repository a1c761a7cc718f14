package app.input

/** Remembers a pending focus move and the node that was focused before it. */
internal data class PendingFocusMove(
    val x: Int,
    val y: Int,
    val focusedBefore: AccessibilityNode?,
    val atMs: Long
) {
}
