package app.input

import app.input.RecordedEvent.EventKind
import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertNotEquals

class RecordingTest {
    private fun event(kind: EventKind, text: String? = null, secret: Boolean = false, field: String? = null,
                      y: Int = 0, toY: Int = 0, tree: NodeTree? = null) =
        RecordedEvent(1, kind, 500, y, 500, toY, null, text, secret, field, tree, null)

    private fun record(vararg events: RecordedEvent) =
        events.fold(emptyList<RecordedStep>()) { steps, e -> StepRecorder.record(steps, e, NodeTreeQuery) }

    @Test
    fun typingAgainIntoAFieldReplacesItsInputAndClearingItRemovesTheStep() {
        val steps = record(event(EventKind.INPUT, "al", field = "name"), event(EventKind.INPUT, "alice", field = "name"))
        assertEquals("inputText(\"alice\")", joinSteps(steps))
        val two = StepRecorder.record(steps, event(EventKind.INPUT, "x", field = "mail"), NodeTreeQuery)
        assertNotEquals(two[0].id, two[1].id)
        assertEquals(emptyList(), StepRecorder.record(steps, event(EventKind.INPUT, "", field = "name"), NodeTreeQuery))
    }

    @Test
    fun aSecretFieldIsTypedAsPasswordWithANote() {
        assertEquals(
            "// password: set @password in a param profile\ninputText(\"@password\")",
            joinSteps(record(event(EventKind.INPUT, "hunter2", secret = true, field = "pw"))),
        )
    }

    @Test
    fun aShortSwipeIsDroppedAndALongOneScrollsAgainstTheFinger() {
        val screen = NodeTree(listOf(ViewNode(bounds = Bounds(0, 0, 1000, 2000))))
        assertEquals(emptyList(), record(event(EventKind.SWIPE, y = 1000, toY = 900, tree = screen)))
        assertEquals("scroll(direction = DOWN)", joinSteps(record(event(EventKind.SWIPE, y = 1500, toY = 500, tree = screen))))
    }
}
