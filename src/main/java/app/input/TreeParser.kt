/*
 * Converts the SDK's JSON replies into a flat [NodeTree]. [parse] checks the dump envelope and
 * hands the tree object to [parseTree], which walks the roots recursively through [addNode]. Each
 * node is appended before its children, so a parent's index is always lower than its children's,
 * and every child records that index as its parent index. Absent or mistyped fields fall back to
 * defaults, but a missing envelope key, a node that is not an object or malformed bounds throws.
 */
package app.input

import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.intOrNull

/**
 * Reads the in-app SDK's view tree JSON into a [NodeTree].
 *
 * `dump` (params `{"tok"?: <token of the last tree>, "gzip": true}`; the reply is always
 * plain JSON) answers one of:
 * ```
 * {"tok": "<token>", "unchanged": false, "tree": <tree>}
 * {"tok": "<token>", "unchanged": true}      // same tree as the one this token was sent with
 * ```
 * `tok` is required; `unchanged` defaults to false; `tree` is required unless `unchanged`.
 * `windowDump` answers `{"tree": <tree>}` or `{"unavailable": true}`; a recording event carries
 * `"tree": <tree>`.
 *
 * ```
 * <tree> = {"roots": [<node>, ...], "truncated"?: bool, "truncatedReason"?: string}
 * <node> = {"className", "text", "resourceId", "contentDesc", "hint", "placeholder",
 *           "label", "detail", "status", "packageName": string (default ""),
 *           "bounds": [left, top, right, bottom] (absolute screen pixels; default none),
 *           "clickable", "longClickable", "focusable", "focused", "scrollable", "checkable",
 *           "checked", "selected", "editable", "group": bool (default false),
 *           "enabled", "visible": bool (default true),
 *           "children": [<node>, ...]}
 * ```
 * `roots` are in drawing order (the last one on top). `resourceId` is `pkg:id/name` for views;
 * `label` is the node's accessible label; `status` is `"in-app"` or `"loading"` on an
 * `android.webkit.WebView`. Booleans may also come as the strings `"true"`/`"false"`. The nodes
 * are flattened in pre-order. Anything else in the wrong shape throws [IllegalArgumentException].
 */
object TreeParser {

    /** Reads a `dump` reply; an unchanged reply has a null tree. */
    fun parse(element: JsonElement): DumpResult {
        val obj = element as? JsonObject ?: throw IllegalArgumentException("not an object: $element")
        val token = string(obj, "tok") ?: throw IllegalArgumentException("missing 'tok'")
        // An absent or non-boolean value counts as false, so only an explicit true skips reading
        // the tree.
        val unchanged = bool(obj, "unchanged") ?: false
        if (unchanged) return DumpResult(null, token, true)
        val tree = obj["tree"] as? JsonObject ?: throw IllegalArgumentException("missing 'tree'")
        return DumpResult(parseTree(tree).withToken(token), token, false)
    }

    /** Reads a `<tree>` object. */
    fun parseTree(obj: JsonObject): NodeTree {
        val roots = obj["roots"] as? JsonArray ?: throw IllegalArgumentException("missing 'roots'")
        val nodes = ArrayList<ViewNode>()
        // Roots get parent -1; e.g. roots [A with child B, C] give A=0 (parent -1), B=1 (parent
        // 0), C=2 (parent -1).
        roots.forEach { addNode(it, -1, nodes) }
        val truncated = bool(obj, "truncated") == true
        // A reason is kept only when truncated is true, and such a tree with no usable reason
        // string still gets a fixed text; an untruncated tree has a null reason.
        return NodeTree(nodes, truncationReason = if (truncated) string(obj, "truncatedReason") ?: "no reason given" else null)
    }

    private fun addNode(element: JsonElement, parent: Int, out: MutableList<ViewNode>) {
        val o = element as? JsonObject ?: throw IllegalArgumentException("node is not an object: $element")
        // The node's slot is taken before it is appended, so the children the recursion appends
        // below point back at it.
        val index = out.size
        out += ViewNode(
            text = string(o, "text").orEmpty(),
            resourceId = string(o, "resourceId").orEmpty(),
            className = string(o, "className").orEmpty(),
            packageName = string(o, "packageName").orEmpty(),
            contentDescription = string(o, "contentDesc").orEmpty(),
            hint = string(o, "hint").orEmpty(),
            placeholder = string(o, "placeholder").orEmpty(),
            label = string(o, "label").orEmpty(),
            detail = string(o, "detail").orEmpty(),
            status = string(o, "status").orEmpty(),
            clickable = bool(o, "clickable") ?: false,
            longClickable = bool(o, "longClickable") ?: false,
            focusable = bool(o, "focusable") ?: false,
            focused = bool(o, "focused") ?: false,
            scrollable = bool(o, "scrollable") ?: false,
            checkable = bool(o, "checkable") ?: false,
            checked = bool(o, "checked") ?: false,
            enabled = bool(o, "enabled") ?: true,
            selected = bool(o, "selected") ?: false,
            editable = bool(o, "editable") ?: false,
            group = bool(o, "group") ?: false,
            visible = bool(o, "visible") ?: true,
            bounds = bounds(o),
            parentIndex = parent,
        )
        (o["children"] as? JsonArray)?.forEach { addNode(it, index, out) }
    }

    private fun bounds(o: JsonObject): Bounds {
        val arr = o["bounds"] as? JsonArray ?: return Bounds.EMPTY
        // Every entry must be an integer; a float such as 1.5, a string or null throws instead of
        // defaulting.
        val v = arr.map { (it as? JsonPrimitive)?.intOrNull ?: throw IllegalArgumentException("bad bounds: $arr") }
        // Exactly four values are required, in the order left, top, right, bottom; [10,20,30]
        // throws.
        if (v.size != 4) throw IllegalArgumentException("bad bounds: $arr")
        return Bounds(v[0], v[1], v[2], v[3])
    }

    /**
     * Only JSON strings count; a number or boolean under a text key reads as null, and the caller
     * turns that into an empty string.
     */
    private fun string(o: JsonObject, key: String): String? =
        (o[key] as? JsonPrimitive)?.takeIf { it.isString }?.content

    /**
     * Reads the primitive's content, so both true and "true" give true; the strict conversion
     * turns "TRUE", "1" or a number into null, and the caller's default applies.
     */
    private fun bool(o: JsonObject, key: String): Boolean? =
        (o[key] as? JsonPrimitive)?.content?.toBooleanStrictOrNull()
}
