package app.input

/**
 * One captured record event.
 *
 * [kind] is the discriminator; numeric fields absent from the JSON decode as 0.
 */
data class RecordedEvent(
    val seq: Long,
    val kind: EventKind,
    val x: Int,
    val y: Int,
    val toX: Int,
    val toY: Int,
    val target: Bounds?,
    val text: String?,
    val secret: Boolean,
    val field: String?,
    val tree: NodeTree?,
    val stepId: Long?,
) {
    /**
     * A kind tag the parser does not recognise becomes UNKNOWN, and the event keeps its seq and
     * other fields.
     */
    enum class EventKind {
        TAP,
        LONG_PRESS,
        SWIPE,
        INPUT,
        ASSERT_VISIBLE,
        ASSERT_TEXT,
        BACK,
        DELETE_STEP,
        EDIT_STEP,
        PLAY,
        UNKNOWN,
    }
}
