/*
 * Saves a failure screenshot on the device. While another app's window blocks the search, it also
 * notes in the diagnostics why the screen was unreadable.
 */
package app.input

/**
 * Keeps the evidence of a failed check in an in-app-SDK session: the screen as the device shows it
 * (at [FAILURE_PATH] on the device) and, while another app's window is in front ([searchSession]), the note
 * of why the SDK couldn't read it ([diagnostics]).
 */
internal class ScreenshotRecorder(
    private val context: AdbExecutor,
    private val searchSession: SearchSession,
    private val diagnostics: SdkDiagnostics?,
) {
    fun record() {
        // screencap -p writes a PNG to the given path on the device; the path is fixed, so each
        // failure overwrites the last.
        context.runOrEmpty(SCREENSHOT_TIMEOUT_MS, "screencap", "-p", FAILURE_PATH)
        // The note is added only while blocked, and only when diagnostics were given.
        if (searchSession.isBlocked) {
            diagnostics?.noteUnreadable(SdkDiagnostics.UnreadableSource.OTHER_APP_WINDOWS, searchSession.autoFallback())
        }
    }

    private companion object {
        const val FAILURE_PATH = "/data/local/tmp/devtool-failed-check.png"
        const val SCREENSHOT_TIMEOUT_MS = 10_000L
    }
}
