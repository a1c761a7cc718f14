package app.input

/**
 * Keeps the evidence of a failed check in an in-app-SDK session: the screen as the device shows it
 * (at [FAILURE_PATH] on the device) and, while another app's window is in front ([sink]), the note
 * of why the SDK couldn't read it ([collector]).
 */
internal class ScreenshotRecorder(
    private val context: AdbExecutor,
    private val sink: SearchSession,
    private val collector: SdkDiagnostics?,
) {
    fun record() {
        context.runOrEmpty(SCREENSHOT_TIMEOUT_MS, "screencap", "-p", FAILURE_PATH)
        if (sink.isBlocked) {
            collector?.noteUnreadable(SdkDiagnostics.UnreadableSource.OTHER_APP_WINDOWS, sink.autoFallback())
        }
    }

    private companion object {
        const val FAILURE_PATH = "/data/local/tmp/devtool-failed-check.png"
        const val SCREENSHOT_TIMEOUT_MS = 10_000L
    }
}
