package app.input

import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.booleanOrNull
import kotlinx.serialization.json.intOrNull
import kotlinx.serialization.json.longOrNull

/**
 * A selector tap reply: a point, the found and stable flags, and an optional settle time.
 * Parsing is tolerant: anything without a point returns null, and missing flags default to true.
 */
internal data class SelectorTapReply(
    val point: Pair<Int, Int>,
    val found: Boolean,
    val stable: Boolean,
    val settleMs: Long?,
) {
    companion object {
        /**
         * Returns null when the element is not an object or either coordinate is missing or not an
         * integer.
         */
        fun fromJson(element: JsonElement?): SelectorTapReply? {
            val obj = element as? JsonObject ?: return null
            // intOrNull also rejects values like 1.5 or numbers beyond Int range, so those yield
            // null too.
            val x = (obj["x"] as? JsonPrimitive)?.intOrNull ?: return null
            val y = (obj["y"] as? JsonPrimitive)?.intOrNull ?: return null
            // Flags that are missing or not booleans read as true, while a missing settleMs stays
            // null.
            return SelectorTapReply(
                point = x to y,
                found = (obj["found"] as? JsonPrimitive)?.booleanOrNull ?: true,
                stable = (obj["stable"] as? JsonPrimitive)?.booleanOrNull ?: true,
                settleMs = (obj["settleMs"] as? JsonPrimitive)?.longOrNull,
            )
        }
    }
}
