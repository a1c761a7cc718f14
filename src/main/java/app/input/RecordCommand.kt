/*
 * Records a script live. recordScript polls the SDK for events after the highest sequence number
 * seen so far, folds each event into the step list through applyEvent, and sends the whole list
 * back whenever it changed. InputLines reads the start's input on its own thread, which lets
 * recordScript check through inputEnded whether the input has ended while it blocks nothing.
 */
package app.input

import java.io.BufferedReader
import java.io.PrintStream
import java.util.concurrent.LinkedBlockingQueue
import kotlin.concurrent.thread

/**
 * The start's `record` command: starts the in-app SDK's step recorder, polls its events, turns
 * each into steps and sends the steps back after every change, until the SDK reports `stopped`
 * or [inputEnded] turns true (then it stops the recorder itself). Prints the script at the end.
 */
internal fun recordScript(sdk: RpcConnection, inputEnded: () -> Boolean, output: PrintStream) {
    val started = sdk.startRecording()
    // A recorder that started paused is accepted too.
    check(started == RecordingState.RECORDING || started == RecordingState.PAUSED) {
        "the in-app SDK did not start recording (state ${started.name.lowercase()})"
    }
    output.println("recording; stop it in the app or end the input")
    // Sequence cursor: each poll asks for the events after the highest seq seen.
    var since = 0L
    var steps = emptyList<RecordedStep>()
    while (true) {
        // After its own recordStop the loop still reads the events recorded up to the stop.
        val stopping = inputEnded()
        if (stopping) sdk.stopRecording()
        val batch = sdk.eventsSince(since)
        for (event in batch.events) {
            // maxOf keeps the cursor from moving back if a batch arrives out of order.
            since = maxOf(since, event.seq)
            val next = applyEvent(steps, event)
            // Lists are compared by value, so an event that changes nothing, like deleting an
            // unknown stepId, sends nothing.
            if (next != steps) {
                steps = next
                sdk.sendSteps(steps, canPlay = false)
            }
        }
        // On its own stop, the loop leaves after reading one more batch.
        if (stopping || batch.state == RecordingState.STOPPED || batch.state == RecordingState.OFF) break
        Thread.sleep(POLL_MS)
    }
    output.println(joinSteps(steps))
}

/** The pause between two reads of the recorded events. */
private const val POLL_MS = 250L

/** The in-app editor names its step by `stepId`; every other event goes through [StepRecorder]. */
private fun applyEvent(steps: List<RecordedStep>, event: RecordedEvent): List<RecordedStep> = when (event.kind) {
    // Steps are matched by id, so a missing stepId leaves the list as it was.
    RecordedEvent.EventKind.DELETE_STEP -> steps.filterNot { it.id == event.stepId }
    RecordedEvent.EventKind.EDIT_STEP ->
        steps.map { if (it.id == event.stepId) it.withEditedText(event.text.orEmpty()) else it }
    else -> StepRecorder.record(steps, event, NodeTreeQuery)
}

/**
 * The start's input lines, read ahead on a daemon thread, so that a running command (`record`)
 * can see that the input has [ended] while the lines after it wait their turn in [lines].
 */
internal class InputLines(reader: BufferedReader) {
    private val queue = LinkedBlockingQueue<Any>()
    /**
     * End marker, compared by identity, so no input line can equal it.
     */
    private val end = Any()

    @Volatile
    var ended = false
        private set

    init {
        thread(isDaemon = true, name = "start-input") {
            try {
                // readLine returning null ends the loop. A read that throws also reaches finally.
                while (true) queue.put(reader.readLine() ?: break)
            } finally {
                // ended is set before the marker is queued, so a reader that sees the end also
                // sees ended true.
                ended = true
                queue.put(end)
            }
        }
    }

    /**
     * Blocks until the next line arrives and ends at the end marker.
     */
    val lines: Sequence<String> = generateSequence { queue.take().takeIf { it !== end } as String? }
}
