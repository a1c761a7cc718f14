package app.input

import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.contentOrNull

/** Reads the SDK's idle-state reply. */
object IdleStateParser {
    /**
     * Parses an idle-state reply into its `idle`, `focused` and `windowAnimationMs`
     * fields. Returns null when the reply is not an object or `idle` is not a strict
     * boolean.
     */
    fun parseIdleState(element: JsonElement?): DevtoolAndroidAppIdle? {
        val obj = element as? JsonObject ?: return null
        // Only exact "true" or "false" content passes, so "1" or "TRUE" makes the whole reply
        // null.
        val idle = getFieldContent(obj, "idle")?.toBooleanStrictOrNull() ?: return null
        // Unlike idle, a missing or unparsable focused field reads as false.
        val focused = getFieldContent(obj, "focused")?.toBooleanStrictOrNull() == true
        // Null when the field is absent, unparsable or negative.
        val windowAnimationMs = getFieldContent(obj, "windowAnimationMs")?.toLongOrNull()?.takeIf { it >= 0 }
        return DevtoolAndroidAppIdle(idle, focused, windowAnimationMs)
    }

    /**
     * True when the reply reports the app both idle and focused; a bare boolean
     * primitive reply is read as is.
     */
    fun isIdleAndFocused(element: JsonElement?): Boolean {
        // An object reply that fails parsing falls through here and gives false, because an object
        // is not a primitive.
        parseIdleState(element)?.let { return it.idle && it.focused }
        // A bare boolean reply.
        return (element as? JsonPrimitive)?.content?.toBooleanStrictOrNull() == true
    }

    /** Reads one field as its content string, null when absent. */
    private fun getFieldContent(obj: JsonObject, name: String): String? =
        (obj[name] as? JsonPrimitive)?.contentOrNull
}
