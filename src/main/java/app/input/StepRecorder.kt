package app.input

import java.util.concurrent.atomic.AtomicLong
import kotlin.math.abs

object StepRecorder {

    /** Every new step takes the next id, so the editor's `stepId` names exactly one step. */
    private val ids = AtomicLong()

    private fun nextId(): Long = ids.incrementAndGet()

    private class RecordOutcome(
        val step: RecordedStep,
        // Non-null when the target has a clickable node on its ancestor chain: the candidates for a
        // `scrollUntilVisible` step that replaces the scrolls recorded right before this step.
        val candidates: List<SelectorCandidate>? = null,
    )

    fun record(
        current: List<RecordedStep>,
        event: RecordedEvent,
        lookup: NodeLookup,
    ): List<RecordedStep> {
        if (event.kind == RecordedEvent.EventKind.INPUT) return recordInput(current, event)
        if (event.kind == RecordedEvent.EventKind.BACK) {
            return current + RecordedStep(command = "back", id = nextId())
        }
        /**
         * When no tree is present, no node is hit, no candidates are found, or a swipe is too
         * short, the list is returned unchanged.
         */
        val outcome = buildOutcome(event, lookup) ?: return current
        return outcome.candidates?.let { appendScrollUntilVisible(current, outcome.step, it) }
            ?: (current + outcome.step)
    }

    /** The trailing unedited `scroll` steps are collapsed into one `scrollUntilVisible` ahead of the tap, taking the
     * last scroll's direction. With no trailing scrolls or no candidates the tap is just appended. */
    private fun appendScrollUntilVisible(
        current: List<RecordedStep>,
        tap: RecordedStep,
        candidates: List<SelectorCandidate>,
    ): List<RecordedStep> {
        var start = current.size
        // An edited scroll stops the walk, so hand-written text is never folded into the collapsed
        // step.
        while (start > 0 && current[start - 1].command == "scroll" && current[start - 1].edited == null) {
            start--
        }
        val scrolls = current.subList(start, current.size).toList()
        if (scrolls.isEmpty() || candidates.isEmpty()) return current + tap
        val collapsed = RecordedStep(
            command = "scrollUntilVisible",
            candidates = candidates,
            value = scrolls.last().value,
            id = nextId(),
        )
        // Example: [tapOn, scroll DOWN, scroll UP] plus a tap becomes [tapOn, scrollUntilVisible
        // UP, tap].
        return current.dropLast(scrolls.size) + collapsed + tap
    }

    private fun recordInput(current: List<RecordedStep>, event: RecordedEvent): List<RecordedStep> {
        val value = if (event.secret) "@password" else (event.text ?: "")
        val note = if (event.secret) "password: set @password in a param profile" else null
        val last = current.lastOrNull()
        val lastInput = if (last?.command == "inputText" && last.edited == null) last else null
        // Typing again into the same field replaces the previous unedited inputText instead of
        // adding a new step. A null field on both sides also counts as the same field.
        return if (lastInput != null && lastInput.field == event.field) {
            // Clearing the field removes the pending input step.
            if (value.isEmpty()) current.dropLast(1)
            else current.dropLast(1) + lastInput.copy(value = value, note = note)
        } else if (value.isEmpty()) {
            // Empty input with nothing to replace records nothing.
            current
        } else {
            current + RecordedStep(command = "inputText", value = value, field = event.field, note = note, id = nextId())
        }
    }

    private fun buildOutcome(
        event: RecordedEvent,
        lookup: NodeLookup,
    ): RecordOutcome? {
        if (event.kind == RecordedEvent.EventKind.SWIPE) {
            return buildSwipe(event, lookup)?.let { RecordOutcome(step = it) }
        }
        val command = when (event.kind) {
            RecordedEvent.EventKind.TAP -> "tapOn"
            RecordedEvent.EventKind.LONG_PRESS -> "longPressOn"
            RecordedEvent.EventKind.ASSERT_VISIBLE -> "assertVisible"
            RecordedEvent.EventKind.ASSERT_TEXT -> "assertTextEquals"
            else -> return null
        }
        val tree = event.tree ?: return null
        val tappedIdx = findNodeIndex(tree, event) ?: return null
        // The target moves to the nearest editable ancestor, then the nearest meaningful one, and
        // finally stays on the hit node.
        val targetIdx = findEditableIndex(tree, tappedIdx)

        val candidates = SelectorCandidateFinder(lookup = lookup, command = command).findCandidates(tree, targetIdx)
        if (candidates.isEmpty()) return null
        val value = if (command == "assertTextEquals") (event.text ?: "") else null
        // `scrollUntilVisible` candidates are collected only when a clickable node is found on the target's
        // ancestor chain.
        val swipeCandidates = if (findClickableIndex(tree, targetIdx) == null) null else
            SelectorCandidateFinder(lookup = lookup, command = "scrollUntilVisible")
                .findCandidates(tree, targetIdx)
        return RecordOutcome(
            step = RecordedStep(command = command, candidates = candidates, value = value, id = nextId()),
            candidates = swipeCandidates,
        )
    }

    /** Turns a swipe into a `scroll` step in the swipe's dominant direction. Swipes shorter than 8% of the largest
     * node's extent along that axis are dropped. */
    private fun buildSwipe(event: RecordedEvent, lookup: NodeLookup): RecordedStep? {
        val dx = event.toX - event.x
        val dy = event.toY - event.y
        // A tie between the axes counts as vertical.
        val vertical = abs(dy) >= abs(dx)
        val tree = event.tree
        // The area is computed as Long so that large bounds cannot overflow Int.
        val surface = tree?.nodes?.maxByOrNull { it.bounds.width.toLong() * it.bounds.height }?.bounds
        if (surface != null) {
            val dominant = if (vertical) surface.height else surface.width
            // Example: if the largest node is 2000 tall, vertical swipes under 160 are dropped.
            // Without a tree, no length check is made.
            if (abs(if (vertical) dy else dx) < dominant * 0.08) return null
        }
        val direction = if (vertical) {
            // The content moves against the finger: a finger moving up scrolls DOWN, as ScrollCommand replays it.
            // A zero delta on the dominant axis yields DOWN or RIGHT.
            if (dy > 0) "UP" else "DOWN"
        } else {
            if (dx > 0) "LEFT" else "RIGHT"
        }
        // Bind the scroll to the first non-positional candidate of the clickable ancestor of the swiped node, if any.
        val candidate = tree?.let { t -> findNodeIndex(t, event)?.let { idx -> findClickableIndex(t, idx) }?.let { t to it } }
            ?.let { (t, idx) -> SelectorCandidateFinder(lookup, command = "scroll").findCandidates(t, idx) }
            ?.firstOrNull { !it.isPosition }
        return RecordedStep(command = "scroll", candidates = listOfNotNull(candidate), value = direction, id = nextId())
    }

    /**
     * A negative parentIndex ends each walk at the root.
     */
    private fun findEditableIndex(tree: NodeTree, targetIdx: Int): Int {
        var idx = targetIdx
        while (idx >= 0) {
            if (isEditable(tree.nodeAt(idx))) return idx
            idx = tree.nodeAt(idx).parentIndex
        }
        idx = targetIdx
        while (idx >= 0) {
            if (isMeaningful(tree.nodeAt(idx))) return idx
            idx = tree.nodeAt(idx).parentIndex
        }
        return targetIdx
    }

    private fun findClickableIndex(tree: NodeTree, targetIdx: Int): Int? {
        var idx = targetIdx
        while (idx >= 0) {
            if (tree.nodeAt(idx).clickable) return idx
            idx = tree.nodeAt(idx).parentIndex
        }
        return null
    }

    private fun findNodeIndex(tree: NodeTree, event: RecordedEvent): Int? {
        val t = event.target
        if (t != null) {
            // The last node whose bounds equal the target and contain the touch point wins.
            var match: Int? = null
            for (i in tree.nodes.indices) {
                val n = tree.nodeAt(i)
                if (n.bounds == t && n.bounds.contains(event.x, event.y)) match = i
            }
            if (match != null) return match
        }
        val node = NodeHitTest.findAt(tree.nodes, event.x, event.y) ?: return null
        // The match is by identity, so an equal but distinct node cannot resolve to the wrong
        // index; -1 becomes null.
        val idx = tree.nodes.indexOfFirst { it === node }
        return idx.takeIf { it >= 0 }
    }

    private fun isEditable(node: ViewNode): Boolean =
        node.className.contains("EditText") || node.editable

    private fun hasText(node: ViewNode): Boolean =
        node.text.isNotBlank() || node.contentDescription.isNotBlank() || node.hint.isNotBlank() || node.label.isNotBlank()

    private fun isMeaningful(node: ViewNode): Boolean =
        hasText(node) || node.checkable || node.longClickable || node.selected
}
