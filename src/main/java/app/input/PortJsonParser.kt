package app.input

import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.intOrNull

private val json = Json { ignoreUnknownKeys = true }

/**
 * Parses a port reply: a bare number, or a JSON object with a numeric `port`. Returns the
 * port, or null for a missing, empty, malformed or non-positive reply.
 */
internal fun parsePort(reported: String?): Int? {
    // A null reply becomes empty and returns null like a blank one.
    val text = reported?.trim().orEmpty()
    if (text.isEmpty()) return null
    // A bare integer is tried first. Otherwise only a JSON object's numeric "port" counts; arrays,
    // other values and invalid JSON give null.
    val port = text.toIntOrNull() ?: runCatching { json.parseToJsonElement(text) }
        .getOrNull()
        ?.let { it as? JsonObject }
        ?.get("port")
        ?.let { (it as? JsonPrimitive)?.intOrNull }
    // Zero and negative values are rejected as non-ports.
    return port?.takeIf { it > 0 }
}
