package app.input

import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.booleanOrNull
import kotlinx.serialization.json.contentOrNull
import kotlinx.serialization.json.intOrNull

/**
 * Parsing of the raw text `adb` returns and of the SDK's JSON replies.
 */
object AdbOutputParser {

    // one package's port from the SDK's port-file JSON; null when the text
    // is no JSON object or the field is missing or not an int
    fun parseIntField(text: String, field: String): Int? = runCatching {
        // Invalid JSON throws and ends up as null. Valid JSON that is not an object gives null
        // too.
        val obj = Json.parseToJsonElement(text) as? JsonObject
        obj?.get(field)?.let { (it as? JsonPrimitive)?.intOrNull }
    }.getOrNull()

    // the form findForwardRules reports a rule in
    fun formatForwardRule(hostPort: Int, devicePort: Int) = "tcp:$hostPort -> tcp:$devicePort"

    /** Parses `adb -s <serial> forward --list` text for rules bound to [serial] — skipping other devices' rules. */
    fun findForwardRules(text: String, serial: String): List<String> {
        // `adb forward --list` rows are "<serial> <local> <remote>" (shape
        // checked below); anything else is noise to skip, not fail on
        fun List<String>.isRuleFor(serial: String) = size >= 3 && this[0] == serial
        // Same "<local> -> <remote>" shape as formatForwardRule.
        fun List<String>.asRule() = "${this[1]} -> ${this[2]}"
        // Blank or short lines split into fewer than three fields and are dropped.
        return text.lineSequence()
            .map { it.trim().split(Regex("\\s+")) }
            .filter { it.isRuleFor(serial) }
            .map { it.asRule() }
            .toList()
    }

    // the fields of the SDK's status reply; an empty activity counts as none
    fun parseStatusReply(element: JsonElement): InAppSdkStatusReply? {
        // A null reply is recorded by the scanner as "no status reply".
        val obj = element as? JsonObject ?: return null
        return InAppSdkStatusReply(
            packageName = obj.primitive("packageName")?.contentOrNull,
            version = obj.primitive("version")?.contentOrNull,
            backend = obj.primitive("backend")?.contentOrNull,
            port = obj.primitive("port")?.intOrNull,
            activity = obj.primitive("activity")?.contentOrNull?.takeIf { it.isNotEmpty() },
            a11yConnected = obj.primitive("a11yConnected")?.booleanOrNull,
        )
    }

    /**
     * Objects and arrays under a key read as absent. JSON null has no content, so it also reads as
     * absent.
     */
    private fun JsonObject.primitive(key: String): JsonPrimitive? = this[key] as? JsonPrimitive
}
