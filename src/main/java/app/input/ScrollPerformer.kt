/*
 * Asks an injected handler to scroll a container and maps its JSON reply to a ScrollOutcome.
 * performScroll picks the scrollport under the target point and computes a delta that centres a
 * matching node, falling back to a near-full page step. It sends a scrollBy request with the point
 * and delta. The recorded read state is reset after a failed call or an object reply. While the
 * fallback is active, nothing is sent and the caller swipes instead.
 */
package app.input

import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.booleanOrNull
import kotlinx.serialization.json.buildJsonObject
import kotlin.math.abs
import kotlin.math.sign

internal class ScrollPerformer(
    private val scrollInvoker: (method: String, params: JsonElement) -> JsonElement?,
    private val readState: EventRecorder,
    private val fallbackActive: () -> Boolean,
) {
    enum class ScrollOutcome { SCROLLED, LANDED, AT_END, SWIPE_THIS_STEP, UNSUPPORTED }

    fun performScroll(
        tree: NodeTree,
        selector: Selector,
        target: Pair<Int, Int>?,
        direction: ScrollDirection,
    ): ScrollOutcome {
        // No request is sent while the adb fallback is active; the step is swiped instead.
        if (fallbackActive()) return ScrollOutcome.SWIPE_THIS_STEP

        // With no scrollport the step reports UNSUPPORTED.
        val scrollport = findTargetNode(tree, target) ?: return ScrollOutcome.UNSUPPORTED
        // Prefer a delta that centres the matched node; otherwise scroll by most of a page.
        val (dx, dy) = computeScrollDelta(tree, selector, scrollport, direction)
            ?: edgeScrollDelta(scrollport, direction)
        // The request is anchored at the target point if given, else at the scrollport's centre.
        val (cx, cy) = target ?: (scrollport.centerX to scrollport.centerY)

        val request = buildJsonObject {
            put("x", JsonPrimitive(cx))
            put("y", JsonPrimitive(cy))
            put("dx", JsonPrimitive(dx))
            put("dy", JsonPrimitive(dy))
        }
        val response = try {
            scrollInvoker("scrollBy", request)
        } catch (e: Exception) {
            ErrorLog.report(e)
            // A failed call also resets the read state. Only a message containing "Unknown method"
            // maps to UNSUPPORTED; any other error counts as SCROLLED.
            readState.reset()
            return if ((e.message ?: "").contains("Unknown method")) ScrollOutcome.UNSUPPORTED
            else ScrollOutcome.SCROLLED
        }
        // A reply that is not an object reads UNSUPPORTED.
        val reply = response as? JsonObject ?: return ScrollOutcome.UNSUPPORTED
        readState.reset()

        // Missing or non-boolean flags read as false. An unhandled reply outranks atEnd, which
        // outranks settled.
        val handled = (reply["handled"] as? JsonPrimitive)?.booleanOrNull == true
        val atEnd = (reply["atEnd"] as? JsonPrimitive)?.booleanOrNull == true
        val settled = (reply["settled"] as? JsonPrimitive)?.booleanOrNull == true
        return when {
            !handled -> ScrollOutcome.UNSUPPORTED
            atEnd -> ScrollOutcome.AT_END
            settled -> ScrollOutcome.LANDED
            else -> ScrollOutcome.SCROLLED
        }
    }

    /** The smallest scrollable containing [target], else the largest rect of the tree. */
    private fun findTargetNode(tree: NodeTree, target: Pair<Int, Int>?): Bounds? {
        if (target == null) return ViewGeometry.largestRect(tree)
        val (x, y) = target
        // Of the scrollables whose half-open bounds hold the point, the smallest area wins.
        return tree.nodes
            .asSequence()
            .filter { it.scrollable }
            .mapNotNull { ViewFinder.boundsOf(it) }
            .filter { it.left <= x && x < it.right && it.top <= y && y < it.bottom }
            .minByOrNull { it.area }
            ?: ViewGeometry.largestRect(tree)
    }

    /**
     * Returns the offset from the scrollport centre to the matched item, or null to use a page
     * step. Example: a DOWN scroll in a port 800 high centred at y=400, with the item centred at
     * y=700, gives offCenter 300 ≥ 200 with sign 1, so the result is (0, 300). Null is returned
     * when the item is within a quarter page of the centre, lies outside the cross-axis span, or
     * sits opposite the direction.
     */
    private fun computeScrollDelta(
        tree: NodeTree,
        selector: Selector,
        scrollport: Bounds,
        direction: ScrollDirection,
    ): Pair<Int, Int>? {
        val match = findNodeMatch(tree, selector) ?: return null
        val item = ViewFinder.boundsOf(match) ?: return null
        if (item.area <= 0) return null

        val vertical = direction.isVertical
        val alignedOnScrollAxis = if (vertical) scrollport.left <= item.centerX && item.centerX < scrollport.right
        else scrollport.top <= item.centerY && item.centerY < scrollport.bottom
        val offCenter = if (vertical) item.centerY - scrollport.centerY else item.centerX - scrollport.centerX
        val majorAxis = if (vertical) scrollport.height else scrollport.width
        if (!(alignedOnScrollAxis && abs(offCenter) >= majorAxis / 4)) return null

        if (offCenter.sign != direction.sign) return null
        return if (vertical) 0 to offCenter else offCenter to 0
    }

    private fun edgeScrollDelta(scrollport: Bounds, direction: ScrollDirection): Pair<Int, Int> {
        // Steps 95% of a page; a height of 1000 gives 950.
        val pageY = (scrollport.height * 0.95).toInt()
        val pageX = (scrollport.width * 0.95).toInt()
        return when (direction) {
            ScrollDirection.DOWN -> 0 to pageY
            ScrollDirection.UP -> 0 to -pageY
            ScrollDirection.RIGHT -> pageX to 0
            ScrollDirection.LEFT -> -pageX to 0
        }
    }

    private val ScrollDirection.isVertical: Boolean
        get() = this == ScrollDirection.DOWN || this == ScrollDirection.UP

    /**
     * DOWN and RIGHT are +1, UP and LEFT are −1, matching the sign of offCenter.
     */
    private val ScrollDirection.sign: Int
        get() = if (this != ScrollDirection.DOWN && this != ScrollDirection.RIGHT) -1 else 1
}
