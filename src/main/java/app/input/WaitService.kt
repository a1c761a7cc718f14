/*
 * Confirms that a tapped text field took focus. It asks the optional SDK waiter first, then reads
 * the hierarchy every 100 ms until one deadline counted from the tap time. A miss is counted in
 * the recorder's events and returned as an [UnfocusedTap].
 */
package app.input

/**
 * Waits for a text field that was tapped to take focus. The in-app SDK's focus wait ([focusWaiter])
 * answers first when there is one; otherwise, or when it says no, the hierarchy is read until a
 * focused editable view holds the tap point or [FOCUS_TIMEOUT_MS] after the tap has passed.
 */
class WaitService(
    private val fetchHierarchy: () -> NodeTree,
    private val recorder: EventRecorder,
    private val sleepMs: (Long) -> Unit,
    private val focusWaiter: ((x: Int, y: Int, before: AccessibilityNode?, timeoutMs: Long) -> Boolean?)?,
) {
    /**
     * Waits for the field tapped at [move]'s point to take focus. Returns null when it did, else
     * what was focused before and after (without a retap).
     */
    internal fun awaitFocusMove(move: PendingFocusMove): UnfocusedTap? {
        val deadline = move.atMs + FOCUS_TIMEOUT_MS
        // The waiter gets the time left, never negative; e.g. a tap at 1000 ms checked at 1200 ms
        // gives it 1300 ms. Only true ends the wait here; false or null falls through to polling.
        if (focusWaiter?.invoke(move.x, move.y, move.focusedBefore, (deadline - now()).coerceAtLeast(0L)) == true) return null
        while (true) {
            val focused = ViewGeometry.focusedFields(fetchHierarchy())
            if (focused.any { it.containsPoint(move.x, move.y) }) return null
            // The check comes after a read, so at least one hierarchy is read even when the waiter
            // used up all the time.
            if (now() >= deadline) {
                recorder.events.record("unfocusedTaps")
                val before = move.focusedBefore?.let { FocusedField(it.resourceId, it.className, it.bounds) }
                return UnfocusedTap(move.x, move.y, before, focused.firstOrNull(), retap = null)
            }
            sleepMs(POLL_MS)
        }
    }

    private fun now() = System.currentTimeMillis()

    private companion object {
        /** How long a tapped text field has to take focus (the time [UnfocusedTap] names). */
        const val FOCUS_TIMEOUT_MS = 1_500L
        const val POLL_MS = 100L
    }
}
