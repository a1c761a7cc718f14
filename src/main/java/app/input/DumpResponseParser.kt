package app.input

import ge.devtool.app.androiddriver.DevtoolAndroidDriverException
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.put

/**
 * Pure client-side interpretation of `dumpHierarchy` / `windowDump`
 * responses. Everything here is a plain function testable without any
 * transport.
 */
internal object DumpResponseParser {

    /**
     * Builds the request-params payload: `"tok"` is emitted only when a
     * token is given; `gzip` is always set.
     */
    fun buildRequestOptions(token: String?): JsonObject = buildJsonObject {
        // A null token leaves the key out entirely rather than sending an explicit JSON null.
        token?.let { put("tok", it) }
        put("gzip", true)
    }

    /**
     * Parses a `dumpHierarchy` response payload.
     *
     * @throws DevtoolAndroidDriverException when [TreeParser] can't read the
     *   payload.
     */
    fun parseHierarchy(element: JsonElement): DumpResult {
        val parsed = try {
            TreeParser.parse(element)
        } catch (e: IllegalArgumentException) {
            throw DevtoolAndroidDriverException(
                "dumpHierarchy returned an unreadable tree: ${e.message}", e
            )
        }
        return DumpResult(
            tree = parsed.tree,
            token = parsed.token,
            unchanged = parsed.unchanged,
        )
    }

    /**
     * Parses a `windowDump` response payload.
     *
     * @return `null` when `{unavailable: true}`.
     * @throws DevtoolAndroidDriverException when the payload isn't a JSON
     *   object at all, has no `tree` field once `unavailable` isn't set, or
     *   the tree can't be read.
     */
    fun parseWindowDump(element: JsonElement): NodeTree? {
        // Unlike NodeParser, a non-object payload here is an error, not a null result.
        val obj = element as? JsonObject
            ?: throw DevtoolAndroidDriverException("windowDump returned unrecognized payload: $element")

        // Only a primitive whose content is "true" counts, so a boolean true and the string "true"
        // both match. Any other value, or no field, falls through to the tree check.
        val unavailable = (obj["unavailable"] as? JsonPrimitive)?.content == "true"
        if (unavailable) return null

        val treeObj = obj["tree"] as? JsonObject
            ?: throw DevtoolAndroidDriverException("windowDump response missing 'tree'")

        return try {
            TreeParser.parseTree(treeObj)
        } catch (e: IllegalArgumentException) {
            throw DevtoolAndroidDriverException(
                "windowDump returned an unreadable tree: ${e.message}", e
            )
        }
    }
}
