package app.input

import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.put

/**
 * Pure client-side interpretation of node-shaped responses. Everything here
 * is a plain function testable without any transport.
 */
internal object NodeParser {

    /**
     * Interprets an `imeState` response.
     *
     * @return null when the payload isn't a JSON object.
     */
    fun parseImeState(element: JsonElement): ImeState? {
        val obj = element as? JsonObject ?: return null
        return ImeState(
            visible = getPrimitiveContent(obj, "visible")?.toBoolean() ?: false,
            height = getPrimitiveContent(obj, "height")?.toIntOrNull(),
            packageName = getPrimitiveContent(obj, "packageName"),
        )
    }

    /**
     * Interprets a keyboard-visibility response.
     *
     * @return null when the payload isn't a JSON object, or has no
     *   `wasVisible` field.
     */
    fun parseVisibilityChange(element: JsonElement): KeyboardHideResult? {
        val obj = element as? JsonObject ?: return null
        // wasVisible is required, but hidden defaults to false when absent.
        val wasVisible = getPrimitiveContent(obj, "wasVisible")?.toBoolean() ?: return null
        return KeyboardHideResult(
            wasVisible,
            getPrimitiveContent(obj, "hidden")?.toBoolean() ?: false,
        )
    }

    /**
     * Interprets an active-package response.
     *
     * @return null when the payload isn't a JSON object, or its
     *   `packageName` is missing or blank.
     */
    fun parsePackageName(element: JsonElement): String? {
        val obj = element as? JsonObject ?: return null
        val name = getPrimitiveContent(obj, "packageName") ?: return null
        return name.takeIf { it.isNotBlank() }
    }

    /**
     * Interprets a locale response.
     *
     * @return null when the payload isn't a JSON object, or its `locale` is
     *   missing, blank or the literal string "null".
     */
    fun parseLocale(element: JsonElement): String? {
        val obj = element as? JsonObject ?: return null
        val locale = getPrimitiveContent(obj, "locale") ?: return null
        // The literal string "null" is rejected as well as blank values.
        return locale.takeIf { it.isNotBlank() && it != "null" }
    }

    /**
     * Copies a request-params payload and adds `timeoutMs` to it.
     *
     * @return the extended payload, or null when `baseParams` isn't a JSON
     *   object.
     */
    fun withTimeout(baseParams: JsonElement, timeoutMs: Long): JsonObject? {
        val obj = baseParams as? JsonObject ?: return null
        return buildJsonObject {
            // Keys are copied first, so a timeoutMs already in the base params is replaced by the
            // one put after it.
            obj.forEach { (k, v) -> put(k, v) }
            put("timeoutMs", timeoutMs)
        }
    }

    /**
     * Interprets a node response.
     *
     * @return null when the payload isn't a JSON object at all, or is a
     *   found node with no usable bounds that isn't truncated. A truncated
     *   response with no usable bounds still yields a node carrying the
     *   truncation reason.
     */
    fun parseNode(element: JsonElement): AccessibilityNode? {
        val obj = element as? JsonObject ?: return null
        // A missing found field is treated as not found.
        val found = getPrimitiveContent(obj, "found")?.toBoolean() ?: false
        val isFallback = getPrimitiveContent(obj, "fallback")?.toBoolean() ?: false
        val truncationReason = parseTruncationReason(obj)

        if (!found) {
            // Fallback wins over a truncation reason, which is dropped in that case.
            return if (isFallback) {
                AccessibilityNode.fallback()
            } else {
                // A not-found result still carries any truncation reason.
                AccessibilityNode.notFound().copy(truncationReason = truncationReason)
            }
        }

        val bounds = parseBounds(obj)
        if (bounds == null) {
            // Truncated responses may lack bounds — return a node carrying
            // the truncation reason so the caller can log it.
            return if (truncationReason != null) {
                AccessibilityNode(
                    found = true,
                    fallback = false,
                    truncationReason = truncationReason,
                )
            } else {
                null
            }
        }

        // Destructuring a List uses component1..component4, which is valid because parseBounds
        // only returns size 4.
        val (left, top, right, bottom) = bounds

        return AccessibilityNode(
            found = true,
            fallback = false,
            left = left,
            top = top,
            right = right,
            bottom = bottom,
            text = getPrimitiveContent(obj, "text") ?: "",
            hint = getPrimitiveContent(obj, "hint") ?: "",
            resourceId = getPrimitiveContent(obj, "resourceId") ?: "",
            contentDesc = getPrimitiveContent(obj, "contentDesc") ?: "",
            className = getPrimitiveContent(obj, "className") ?: "",
            clickable = getPrimitiveContent(obj, "clickable")?.toBoolean() ?: false,
            focused = getPrimitiveContent(obj, "focused")?.toBoolean() ?: false,
            enabled = getPrimitiveContent(obj, "enabled")?.toBoolean() ?: true,
            focusedFieldFound = obj.containsKey("focusedField"),
            focusedField = (obj["focusedField"] as? JsonObject)?.let { parseFocusedField(it) },
            onTextField = getPrimitiveContent(obj, "onTextField")?.toBoolean() ?: false,
            editableResolved = getPrimitiveContent(obj, "editableResolved")?.toBoolean() ?: false,
            truncationReason = truncationReason,
        )
    }

    /** Derives a truncation reason from a node payload, or null when absent. */
    private fun parseTruncationReason(obj: JsonObject): String? {
        // An absent field means not truncated. A non-"true" value also ends up null on the next
        // line.
        val truncated = getPrimitiveContent(obj, "truncated")?.toBoolean() ?: return null
        if (!truncated) return null
        // The reason is never null once truncated, so callers can treat a non-null reason as
        // "truncated".
        return getPrimitiveContent(obj, "truncatedReason") ?: "no reason given"
    }

    /**
     * Interprets a `focusedField` sub-object of a node response. Returns
     * null when the object has no valid bounds.
     */
    private fun parseFocusedField(obj: JsonObject): FocusedField? {
        val bounds = parseBounds(obj) ?: return null
        return FocusedField(
            bounds = Bounds(bounds[0], bounds[1], bounds[2], bounds[3]),
            resourceId = getPrimitiveContent(obj, "resourceId") ?: "",
            className = getPrimitiveContent(obj, "className") ?: "",
        )
    }

    /** Reads a primitive field's content, or null when absent/not primitive. */
    private fun getPrimitiveContent(obj: JsonObject, key: String): String? =
        (obj[key] as? JsonPrimitive)?.content

    /**
     * Parses a 4-element `[left, top, right, bottom]` array field, or null if
     * the field is missing or doesn't hold exactly 4 well-formed integers.
     */
    private fun parseBounds(obj: JsonObject): List<Int>? {
        val arr = obj["bounds"] as? JsonArray ?: return null
        val values = arr.mapNotNull { (it as? JsonPrimitive)?.content?.toIntOrNull() }
        return if (values.size == 4) values else null
    }
}
