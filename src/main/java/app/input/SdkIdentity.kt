/*
 * Holds the identity an in-app SDK reports about its process, built either from a stored JSON
 * string or from an already parsed element. Every field is read leniently. A key that is absent,
 * not a primitive, or of the wrong type becomes null instead of failing the whole identity.
 * process exists only when a pid is known.
 */
package app.input

import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.contentOrNull
import kotlinx.serialization.json.intOrNull
import kotlinx.serialization.json.longOrNull

/**
 * What the in-app SDK declares about the process behind the port: the guard compares [packageName],
 * and liveness tracking seeds from [process].
 */
internal data class SdkIdentity(
    val packageName: String?,
    /** The SDK process's pid, when reported. */
    val pid: Int?,
    /** The SDK process's start time, when reported. */
    val processStartMs: Long?,
    /** The port the SDK believes it serves on, as self-reported by the in-app SDK. */
    val port: Int?,
    /** The SDK's version, when reported. */
    val version: String?,
) {
    /** The pid carrying whatever its start time says. */
    val process: SdkProcess? get() = pid?.let { SdkProcess(it, processStartMs) }

    companion object {
        private val JSON = Json { ignoreUnknownKeys = true }

        /** Parse a stored `sdkIdentity` blob. Null for no blob, an unreadable one, or a non-object. */
        fun parse(raw: String?): SdkIdentity? {
            // Blank input returns null without reaching the parser.
            if (raw.isNullOrBlank()) return null
            // Malformed JSON is caught by runCatching and becomes null, like a non-object.
            return runCatching { fromJson(JSON.parseToJsonElement(raw)) }.getOrNull()
        }

        /** Read one off a parsed frame. Null when [json] is not an object. */
        fun fromJson(json: JsonElement?): SdkIdentity? {
            // Arrays and primitives are rejected here; any object, even an empty one, yields an
            // identity with all fields null.
            val obj = json as? JsonObject ?: return null
            // intOrNull and longOrNull give null for non-numeric text or values out of range, so a
            // bad pid leaves process null.
            return SdkIdentity(
                packageName = obj.getPrimitive("packageName")?.contentOrNull,
                pid = obj.getPrimitive("pid")?.intOrNull,
                processStartMs = obj.getPrimitive("processStartMs")?.longOrNull,
                port = obj.getPrimitive("port")?.intOrNull,
                version = obj.getPrimitive("version")?.contentOrNull,
            )
        }

        /**
         * Nested objects and arrays under a key fail this cast and read as absent.
         */
        private fun JsonObject.getPrimitive(key: String): JsonPrimitive? =
            this[key] as? JsonPrimitive
    }
}
