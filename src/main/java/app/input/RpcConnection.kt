/*
 * Defines a single-method RPC channel to the in-app SDK, taking a method name and optional JSON
 * arguments.
 */
package app.input

import kotlinx.serialization.json.JsonElement

/**
 * One request to the in-app SDK: [method] with its optional [args], answered by the reply's
 * `result`, or null when the reply carries none. A failed request throws.
 */
interface RpcConnection {
    fun call(method: String, args: JsonElement? = null): JsonElement?
}
