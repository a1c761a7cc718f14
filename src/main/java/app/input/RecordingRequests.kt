package app.input

import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.buildJsonObject

/** recordStart → the recording state. */
internal fun RpcConnection.startRecording(): RecordingState =
  RecordingJsonParser.parseState(call("recordStart"))

/** recordStop → the recording state. */
internal fun RpcConnection.stopRecording(): RecordingState =
  RecordingJsonParser.parseState(call("recordStop"))

/** recordEvents since [since] → the batch of recorded events. */
internal fun RpcConnection.eventsSince(since: Long): RecordedBatch =
  RecordingJsonParser.parseBatch(call("recordEvents", buildJsonObject { put("since", JsonPrimitive(since)) }))

/**
 * Sends the current steps (id, title and source of each) together with [canPlay].
 */
internal fun RpcConnection.sendSteps(steps: List<RecordedStep>, canPlay: Boolean) {
  val params = buildJsonObject {
    put("canPlay", JsonPrimitive(canPlay))
    // Steps are sent in list order, each as id, a readable title and its script source.
    put("steps", kotlinx.serialization.json.JsonArray(
      steps.map { step ->
        buildJsonObject {
          put("id", JsonPrimitive(step.id))
          put("title", JsonPrimitive(describeStep(step)))
          put("source", JsonPrimitive(step.toScript()))
        }
      },
    ))
  }
  // The reply to recordSteps is not read; only the other requests return a parsed state.
  call("recordSteps", params)
}

/** recordResume, with an optional [note]. */
internal fun RpcConnection.resumeRecording(note: String? = null): RecordingState {
  // With no note, no params object is built at all, so the call receives null rather than an empty
  // object.
  val params = note?.let { JsonObject(mapOf("note" to JsonPrimitive(it))) }
  return RecordingJsonParser.parseState(call("recordResume", params))
}
