/*
 * Checks a reply's packageName against an expected package, and a null expectation matches
 * anything.
 */
package app.input

import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.contentOrNull

fun isPackage(element: JsonElement, pkg: String?): Boolean {
    if (pkg == null) return true
    // Non-object replies or a missing or non-primitive packageName fail.
    val obj = element as? JsonObject ?: return false
    val packageName = obj["packageName"] as? JsonPrimitive ?: return false
    return packageName.contentOrNull == pkg
}
