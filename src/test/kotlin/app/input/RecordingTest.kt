/*
 * Tests recording in two ways. End to end, a child process in record mode watches the input
 * commands sent to the fake device and prints one script step per gesture once its standard input
 * is closed. Directly, RecordedEvents are folded through StepRecorder.record, which takes the
 * steps so far plus one event and returns the new list. This lets a later event merge with or
 * remove an earlier step.
 */
package app.input

import app.input.RecordedEvent.EventKind
import java.nio.file.Files
import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertNotEquals

class RecordingTest {
    @Test
    fun recordPrintsTheScriptOfWhatWasDoneOnTheFakeDevice() {
        val state = Files.createTempDirectory("adb-stub").toFile()
        val adb = StubAdb(state)
        try {
            adb.run(null, "shell", "am start -n com.example.sample/.MainActivity")
            val start = startProcess(state, "--backend", "IN_APP_SDK", "--app", "com.example.sample")
            val out = start.inputStream.bufferedReader()
            start.outputStream.apply { write("record\n".toByteArray()); flush() }
            // Skips output until the line saying recording started. At end of output readLine
            // gives null, and null == false is false, so the loop stops instead of spinning.
            while (out.readLine()?.startsWith("recording") == false) continue
            listOf("tap 280 660", "tap 540 260", "text alice", "swipe 540 2200 540 1000 300", "tap 540 1900", "keyevent 4")
                .forEach { adb.run(null, "shell", "input $it") }
            // Closing standard input ends the recording, after which the whole script is read.
            start.outputStream.close()
            val script = out.readText().trimEnd().lines()
            assertEquals(0, start.waitFor())
            assertEquals(listOf("tapOn", "tapOn", "inputText", "scrollUntilVisible", "tapOn", "back"),
                script.map { it.substringBefore('(') }, script.joinToString("\n"))
            // The tap on a row of the scrolling list targets the row, not the list.
            assertEquals(listOf("tapOn(id = \"login\")", "inputText(\"alice\")", "tapOn(label = \"Item 15\")"),
                listOf(script[0], script[2], script[4]))
        } finally {
            state.deleteRecursively()
        }
    }

    /**
     * Builds an event whose other coordinates are fixed at 500 and which has no tree unless one is
     * given, so only the fields a test looks at vary.
     */
    private fun event(kind: EventKind, text: String? = null, secret: Boolean = false, field: String? = null,
                      y: Int = 0, toY: Int = 0, tree: NodeTree? = null) =
        RecordedEvent(1, kind, 500, y, 500, toY, null, text, secret, field, tree, null)

    private fun record(vararg events: RecordedEvent) =
        events.fold(emptyList<RecordedStep>()) { steps, e -> StepRecorder.record(steps, e, NodeTreeQuery) }

    @Test
    fun typingAgainIntoAFieldReplacesItsInputAndClearingItRemovesTheStep() {
        // Two inputs into the same field collapse into one step holding the later text.
        val steps = record(event(EventKind.INPUT, "al", field = "name"), event(EventKind.INPUT, "alice", field = "name"))
        assertEquals("inputText(\"alice\")", joinSteps(steps))
        val two = StepRecorder.record(steps, event(EventKind.INPUT, "x", field = "mail"), NodeTreeQuery)
        assertNotEquals(two[0].id, two[1].id)
        // Empty text into a field that already has a step removes that step instead of recording
        // an empty input.
        assertEquals(emptyList(), StepRecorder.record(steps, event(EventKind.INPUT, "", field = "name"), NodeTreeQuery))
    }

    @Test
    fun aSecretFieldIsTypedAsPasswordWithANote() {
        // The typed secret never reaches the script. The step types "@password", and a comment
        // line above it says where to set it.
        assertEquals(
            "// password: set @password in a param profile\ninputText(\"@password\")",
            joinSteps(record(event(EventKind.INPUT, "hunter2", secret = true, field = "pw"))),
        )
    }

    @Test
    fun aShortSwipeIsDroppedAndALongOneScrollsAgainstTheFinger() {
        val screen = NodeTree(listOf(ViewNode(bounds = Bounds(0, 0, 1000, 2000))))
        // On a 1000 by 2000 screen, a 100 pixel swipe is dropped, while a 1000 pixel upward swipe
        // becomes a scroll down.
        assertEquals(emptyList(), record(event(EventKind.SWIPE, y = 1000, toY = 900, tree = screen)))
        assertEquals("scroll(direction = DOWN)", joinSteps(record(event(EventKind.SWIPE, y = 1500, toY = 500, tree = screen))))
    }
}
