/*
 * Sends an awaitFocusMove request through the injected invoker and turns the reply into a verdict.
 * The request carries a point, a timeout and, when a node is given, that node's resourceId,
 * className and bounds. A failure is logged and yields null for that call. If the failure message
 * mentions an unknown method, every later call also returns null.
 */
package app.input

import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.add
import kotlinx.serialization.json.booleanOrNull
import kotlinx.serialization.json.buildJsonArray
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.put

/**
 * Asks the in-app SDK to wait for focus to move away from a node. [supported] flips false on the
 * first unknown-method failure and stays false, so every subsequent call returns null without a
 * round-trip.
 */
internal class FocusMoveWaiter(
    private val invoker: (String, JsonElement) -> JsonElement?,
) {
    private var supported = true

    /**
     * Whether focus moved away from [before] within [timeoutMs]; null when unsupported, failed, or the
     * reply carries no verdict.
     */
    fun awaitFocusMove(
        x: Int,
        y: Int,
        before: AccessibilityNode?,
        timeoutMs: Long,
    ): Boolean? {
        if (!supported) return null
        val args = buildJsonObject {
            put("x", x)
            put("y", y)
            put("timeoutMs", timeoutMs)
            // When before is null, the key is left out rather than sent as JSON null.
            if (before != null) put("before", nodeToJson(before))
        }
        val response = try {
            invoker("awaitFocusMove", args) as? JsonObject
        } catch (e: Exception) {
            ErrorLog.report(e)
            // Any other exception leaves supported true, so the next call tries again.
            if (e.message?.contains("Unknown method") == true) supported = false
            null
        }
        // A non-object reply, a missing "moved" key, or a value that isn't a boolean literal all
        // come back as null, never false.
        return (response?.get("moved") as? JsonPrimitive)?.booleanOrNull
    }

    private fun nodeToJson(node: AccessibilityNode) = buildJsonObject {
        put("resourceId", node.resourceId)
        put("className", node.className)
        node.bounds?.let { bounds ->
            put("bounds", buildJsonArray {
                // Bounds go out as a four-element array in left, top, right, bottom order, and are
                // omitted entirely when the node has none.
                listOf(bounds.left, bounds.top, bounds.right, bounds.bottom).forEach { add(it) }
            })
        }
    }
}
