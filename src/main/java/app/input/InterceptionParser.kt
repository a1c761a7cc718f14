package app.input

import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.booleanOrNull
import kotlinx.serialization.json.contentOrNull

// Parses an OPTIONAL "tap likely intercepted" hint out of a reply. Lenient by design:
// a malformed or absent reply simply yields null.
object InterceptionParser {
    fun fromJson(element: JsonElement?): Interception? {
        val obj = element as? JsonObject ?: return null
        // A missing, null or non-boolean intercepted field counts as not intercepted, so the
        // result is null.
        val intercepted = (obj["intercepted"] as? JsonPrimitive)?.booleanOrNull == true
        if (!intercepted) return null
        // A missing interceptedBy becomes an empty string, while a missing interceptorCancelable
        // stays null.
        return Interception(
            interceptedBy = (obj["interceptedBy"] as? JsonPrimitive)?.contentOrNull ?: "",
            cancelable = (obj["interceptorCancelable"] as? JsonPrimitive)?.booleanOrNull,
        )
    }
}
