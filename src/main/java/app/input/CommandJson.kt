package app.input

import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.put

/**
 * Builds the command payload sent to the device helper and reads back the
 * `values` of its reply.
 */
object CommandJson {

    /** Serialises [name], the [args] map and [timeoutMs] into one JSON object. */
    fun buildCommandJson(
        name: String,
        args: Map<String, String>,
        timeoutMs: Long,
    ): JsonObject = buildJsonObject {
        put("name", name)
        // Arguments nest as an object of strings, and an empty map gives {}.
        put("args", buildJsonObject { for ((k, v) in args) put(k, v) })
        put("timeoutMs", timeoutMs)
    }

    /**
     * Reads the `values` object of [raw] as strings: primitives give their content,
     * anything else its JSON text. Empty when there is no such object.
     */
    fun parseValues(raw: JsonElement?): Map<String, String> {
        // A non-object raw or a missing or non-object values entry gives an empty map.
        val values = (raw as? JsonObject)?.get("values") as? JsonObject ?: return emptyMap()
        return buildMap {
            // For example, {"n":3,"s":"x","o":{"a":1}} gives n="3", s="x", o="{"a":1}". A JSON
            // null gives "null".
            for ((k, v) in values) put(k, (v as? JsonPrimitive)?.content ?: v.toString())
        }
    }
}
