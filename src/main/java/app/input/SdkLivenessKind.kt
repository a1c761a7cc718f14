package app.input

/**
 * What the liveness probe found.
 *
 * @property hint the next-step advice for this verdict, shown after `Next:` in
 *   [SdkLivenessVerdict.diagnosticLine].
 * @property detail the verdict as a full sentence, with what to do before changing the flow.
 */
enum class SdkLivenessKind(val hint: String, val detail: String) {
    /**
     * Another app's SDK answered on the run driver's port.
     */
    FOREIGN_APP(
        "close the other app on the device, then call check_driver.",
        "Another app's SDK answered on the run driver's port. Call check_driver before changing the flow.",
    ),

    /**
     * The run driver reached a port whose process never completes the WebSocket handshake — a
     * frozen or hung process still bound to the port.
     */
    FROZEN(
        "the process holding the port is frozen or hung: bring the app to the front or " +
            "restart it, or call check_driver.",
        "The run driver reached a port whose process doesn't answer (frozen app). Call check_driver before changing the flow.",
    ),

    /**
     * The app's SDK listens on the device, but adb no longer has the run driver's port forward.
     */
    FORWARD_MISSING(
        "adb dropped the driver's port forward (the device went offline and came back): " +
            "the driver sets it again on its next connect; if steps keep failing, call " +
            "check_driver with fix: true.",
        "The app's SDK listens on the device but adb no longer has the run driver's " +
            "port forward (the device went offline and came back). Call check_driver with fix: true, " +
            "then re-run; don't change the flow.",
    ),

    /**
     * Nothing listened on the run driver's port.
     */
    NOTHING_LISTENING(
        "check the app is running (a launchApp step starts it), then call check_driver.",
        "The run driver couldn't reach the app: nothing listened on its port. " +
            "Call check_driver before changing the flow.",
    ),

    /**
     * The app restarted during the step.
     */
    RESTARTED(
        "the app restarted during the step: start the flow with launchApp, or re-run.",
        "The app restarted during the step. Re-run once; if it happens again, find out why the app restarts.",
    ),

    /**
     * The SDK didn't answer a `status` request in time — the app's main thread is blocked or
     * the SDK is busy.
     */
    MAIN_THREAD_BUSY(
        "the app's main thread is blocked (long work, an ANR, a debugger) or its " +
            "SDK is busy with a long request: look at the app, or give the step more time.",
        "The SDK didn't answer status in time (the app's main thread blocked or its SDK busy): " +
            "look at the app, not the flow.",
    ),

    /**
     * The driver reached the right app but the screen read was empty.
     */
    REACHABLE_EMPTY_TREE(
        "look at the screen: secure (FLAG_SECURE), blank, still loading, or another app's " +
            "window in front (see the driver settings' Auto fallback).",
        "The driver reached the right app but the screen read was empty: a secure, blank or " +
            "still-loading screen, or another app's window in front (see the driver settings' " +
            "Auto fallback). Look at the screen before changing the flow.",
    ),

    /**
     * The SDK answered right after the failing call — a transient race, not a finding.
     */
    OK_TRANSIENT(
        "re-run once; if it fails the same way, call check_driver.",
        "The SDK answered right after the failure. Re-run once; if it fails the same way, call check_driver.",
    );

    /**
     * Declaration order is significant: kindIn keeps the lowest ordinal, so reordering the entries
     * changes which kind wins when a text names several.
     */
    companion object {
        /**
         * This matches the `SDK liveness: <NAME>` prefix that diagnosticLine and inAppLine write,
         * so their output can be read back. The character class stops at the following '.', so
         * only the name is captured.
         */
        private val livenessPattern = Regex("SDK liveness: ([A-Z_]+)")

        /**
         * Recovers a kind from text that embeds kind names (e.g. "SDK liveness:
         * NOTHING_LISTENING"). When several kinds are named, the one with the lowest
         * [SdkLivenessKind] ordinal wins, not the first one in the text.
         */
        fun kindIn(text: String): SdkLivenessKind? =
            livenessPattern.findAll(text).mapNotNull { it.kindOrNull() }.minByOrNull { it.ordinal }

        /**
         * The name must equal an entry name exactly. Unknown names give null and are skipped, so
         * they never win over a real kind.
         */
        private fun MatchResult.kindOrNull() =
            entries.find { it.name == groupValues[1] }
    }
}
