/*
 * Polls the probe every 100 ms until the app reports idle or the deadline passes.
 */
package app.input

/** Polls the app's idle state ([probe]) until the app reports idle. */
internal class ProcessWatcher(
    private val probe: () -> DevtoolAndroidAppIdle?,
    private val sleepMs: (Long) -> Unit,
) {
    /** Whether the app reported idle within [timeoutMs]; a failed probe counts as busy. */
    fun awaitIdle(timeoutMs: Long): Boolean {
        val deadline = System.currentTimeMillis() + timeoutMs
        while (true) {
            // Probing before the deadline check means a timeout of 0 still probes once.
            if (probe()?.idle == true) return true
            if (System.currentTimeMillis() >= deadline) return false
            // A probe and one sleep can run past the deadline by up to one poll.
            sleepMs(POLL_MS)
        }
    }

    private companion object {
        const val POLL_MS = 100L
    }
}
