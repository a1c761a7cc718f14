package app.input

/** A decoded recording reply: recorder state, dropped-event count and the events. */
data class RecordedBatch(
    val state: RecordingState,
    val dropped: Long,
    val events: List<RecordedEvent>,
)
