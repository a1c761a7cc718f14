package app.input

import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.booleanOrNull

// Reads the "delivered" field of a tap reply: true only when it is explicitly false.
// Lenient by design: a missing or non-boolean field is NOT a confirmed non-delivery.
object DeliveryParser {
    /**
     * {"delivered": false} gives true. An empty object, a non-boolean value or a non-object gives
     * false.
     */
    fun isUndelivered(element: JsonElement?): Boolean =
        (element as? JsonObject)?.get("delivered")
            ?.let { it as? JsonPrimitive }
            ?.booleanOrNull == false
}
