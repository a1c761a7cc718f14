/*
 * Turns a recording reply into a RecordedBatch: parseBatch reads state, dropped count and events,
 * sending each event object through parseEvent, which uses parseKind and TreeParser. Missing or
 * wrong-typed fields fall back to OFF, 0, null or UNKNOWN.
 */
package app.input

import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.booleanOrNull
import kotlinx.serialization.json.contentOrNull
import kotlinx.serialization.json.intOrNull
import kotlinx.serialization.json.longOrNull

/** Decodes recording JSON into [RecordedBatch] values. */
internal object RecordingJsonParser {

    /** Reads the `state` field of a recording reply; anything unrecognised is [RecordingState.OFF]. */
    fun parseState(element: JsonElement?): RecordingState {
        val obj = element as? JsonObject
        // Matching is case-sensitive, so "Recording" or a missing state gives OFF.
        return when (obj?.readString("state")) {
            "stopped" -> RecordingState.STOPPED
            "paused" -> RecordingState.PAUSED
            "recording" -> RecordingState.RECORDING
            else -> RecordingState.OFF
        }
    }

    fun parseBatch(element: JsonElement?): RecordedBatch {
        // A null or non-object reply gives an empty OFF batch.
        val obj = element as? JsonObject
            ?: return RecordedBatch(RecordingState.OFF, 0L, emptyList())
        // Non-object entries and events without a usable seq are skipped, and the order of the
        // rest is kept.
        val events = (obj["events"] as? JsonArray).orEmpty()
            .mapNotNull { (it as? JsonObject)?.let(::parseEvent) }
        // A missing or non-integer dropped count reads as 0.
        return RecordedBatch(parseState(obj), (obj["dropped"] as? JsonPrimitive)?.longOrNull ?: 0L, events)
    }

    private fun parseEvent(obj: JsonObject): RecordedEvent? {
        val seq = (obj["seq"] as? JsonPrimitive)?.longOrNull ?: return null
        // After non-integers are filtered out, exactly four must remain: [1,2,"x",3,4] becomes
        // Bounds(1,2,3,4), while [1,2,3] gives null.
        val target = (obj["target"] as? JsonArray)
            ?.mapNotNull { (it as? JsonPrimitive)?.intOrNull }
            ?.takeIf { it.size == 4 }
            ?.let { (left, top, right, bottom) -> Bounds(left, top, right, bottom) }
        // A tree that fails to parse becomes null instead of losing the whole event.
        val tree = (obj["tree"] as? JsonObject)?.let { runCatching { TreeParser.parseTree(it) }.getOrNull() }
        return RecordedEvent(
            seq = seq,
            kind = parseKind(obj.readString("kind")),
            x = obj.readInt("x"),
            y = obj.readInt("y"),
            toX = obj.readInt("toX"),
            toY = obj.readInt("toY"),
            target = target,
            text = obj.readString("text"),
            secret = (obj["secret"] as? JsonPrimitive)?.booleanOrNull == true,
            field = obj.readString("field"),
            tree = tree,
            stepId = (obj["stepId"] as? JsonPrimitive)?.longOrNull,
        )
    }

    /**
     * Null or unrecognised tags, including differently cased ones, map to UNKNOWN.
     */
    private fun parseKind(tag: String?): RecordedEvent.EventKind = when (tag) {
        "tap" -> RecordedEvent.EventKind.TAP
        "longPress" -> RecordedEvent.EventKind.LONG_PRESS
        "swipe" -> RecordedEvent.EventKind.SWIPE
        "input" -> RecordedEvent.EventKind.INPUT
        "assertVisible" -> RecordedEvent.EventKind.ASSERT_VISIBLE
        "assertText" -> RecordedEvent.EventKind.ASSERT_TEXT
        "back" -> RecordedEvent.EventKind.BACK
        "deleteStep" -> RecordedEvent.EventKind.DELETE_STEP
        "editStep" -> RecordedEvent.EventKind.EDIT_STEP
        "play" -> RecordedEvent.EventKind.PLAY
        else -> RecordedEvent.EventKind.UNKNOWN
    }

    /**
     * Only quoted JSON strings count, so numbers, booleans and JSON null give null.
     */
    private fun JsonObject.readString(key: String): String? =
        (this[key] as? JsonPrimitive)?.takeIf { it.isString }?.contentOrNull

    /**
     * Missing, fractional or out-of-range values read as 0, e.g. 1.5 or 3000000000.
     */
    private fun JsonObject.readInt(key: String): Int = (this[key] as? JsonPrimitive)?.intOrNull ?: 0
}
