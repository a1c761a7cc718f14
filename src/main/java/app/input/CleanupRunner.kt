/*
 * Polls the SDK's idle state up to ten times with short sleeps in between. It returns at the first
 * idle reply and only logs when none comes.
 */
package app.input

/**
 * Runs after the in-app SDK attached while this run holds the device's accessibility service:
 * turning the service on again makes the app redraw, so this waits a few polls for the app to
 * settle and notes it when it doesn't.
 */
internal class CleanupRunner(
    private val source: DeviceSource,
    private val pollSleepMs: (Long) -> Unit,
    private val onLog: (String) -> Unit,
) {
    fun execute() {
        repeat(POLLS) {
            // A null peek reply counts as not idle. The worst case is ten peeks of up to PEEK_MS
            // each plus ten POLL_MS sleeps.
            if (source.peekIdle(PEEK_MS)?.idle == true) return
            pollSleepMs(POLL_MS)
        }
        onLog("the app didn't settle after the in-app SDK attached; the next step may see it still drawing")
    }

    private companion object {
        const val POLLS = 10
        const val POLL_MS = 200L
        const val PEEK_MS = 1_000L
    }
}
