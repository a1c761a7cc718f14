/*
 * Tracks whether an in-app-SDK session is driving some other foreground package through adb, and
 * reads which package has window focus. The single volatile fallbackPackage is the shared state.
 * startFallback sets it, clearFallback empties it, and the blocked, unseen and active queries all
 * read it, so they agree at any moment. fallBack reports the SDK's error, starts a fallback named
 * after the focused package, then runs the adb block and returns its output. The three
 * Auto-fallback queries all answer the same constructor setting. unreachable builds the failure
 * used when that setting is off.
 */
package app.input

/**
 * The "another app is in front" flow of an in-app-SDK session. The SDK sees only its own app's
 * windows; when a screen it can't see comes to the front (a file chooser, a permission dialog), the
 * session names that package and, with Auto fallback on, input and reads go through adb until the
 * SDK sees the app again ([clearFallback]).
 *
 * @param context the device shell.
 * @param deviceSource the in-app SDK; null when the session drives the device through adb only.
 * @param inAppSdkSelected whether the session uses the in-app SDK backend.
 * @param autoFallbackEnabled the driver's Auto fallback setting.
 * @param recorder the session state.
 * @param sleepMs pauses between reads of the focused window.
 * @param onLog user-facing notices.
 */
class SearchSession(
    private val context: AdbExecutor,
    private val deviceSource: DeviceSource?,
    private val inAppSdkSelected: Boolean,
    private val autoFallbackEnabled: Boolean,
    private val recorder: EventRecorder,
    private val sleepMs: (Long) -> Unit,
    private val onLog: (String) -> Unit,
) {
    /** The package driven through adb while the SDK can't see it; null when no fallback runs. */
    @Volatile
    private var fallbackPackage: String? = null

    /** The package of the screen the SDK can't see, while a fallback runs. */
    val unseenPackage: String? get() = fallbackPackage

    /** Whether a screen the SDK can't see is in front. */
    val isBlocked: Boolean get() = fallbackPackage != null

    /** Whether reads and input may go through adb when the SDK can't see the screen. */
    fun autoFallback(): Boolean = autoFallbackEnabled

    /** Whether an empty SDK read should be answered through adb rather than left empty. */
    fun prefersFallback(): Boolean = autoFallback()

    /** Whether a refused SDK command may be run through adb instead. */
    fun canFallBack(): Boolean = autoFallback()

    /** The package of the active fallback, or null when none runs. */
    fun activeFallback(): String? = fallbackPackage

    /** The package whose screen blocks the SDK now; null without an SDK or while none does. */
    fun blockingForeground(): String? = if (inAppSdkSelected && deviceSource != null) fallbackPackage else null

    /** A name for what is in front of the app, for messages. */
    fun foregroundName(): String? = fallbackPackage ?: foregroundPackage()

    /**
     * The package of the focused window (`dumpsys window windows`, `mCurrentFocus`). A window
     * switch shows no focus for a moment, so a missing focus is read once more after a pause.
     */
    fun foregroundPackage(): String? {
        // At most two dumps are read: a first dump without a focus line is followed by one pause
        // of FOCUS_RETRY_MS and a last try, and no pause follows the second.
        repeat(2) { attempt ->
            val dump = context.runOrEmpty(FOCUS_READ_TIMEOUT_MS, "dumpsys", "window", "windows")
            FOCUS_REGEX.find(dump)?.let { return it.groupValues[1] }
            if (attempt == 0) sleepMs(FOCUS_RETRY_MS)
        }
        return null
    }

    /** Starts (or moves) the fallback to [pkg]; announces it once per package. */
    fun startFallback(pkg: String, reason: String) {
        // Repeated calls for the same package neither count another sdkFallbacks event nor log
        // again; a different package replaces the current one and is counted.
        if (fallbackPackage == pkg) return
        fallbackPackage = pkg
        recorder.events.record("sdkFallbacks")
        onLog("$reason: $pkg is in front; driving it through adb")
    }

    /** Ends the fallback: the SDK sees the app again. */
    fun clearFallback() {
        fallbackPackage = null
    }

    /** Runs [block] through adb for a command the SDK refused with [error], with the fallback on. */
    fun fallBack(error: Throwable, reason: String, block: () -> String): String {
        ErrorLog.report(error)
        // The fallback starts before block runs, so isBlocked already holds while adb carries out
        // the command; "another app" stands in when no focus can be read.
        startFallback(foregroundPackage() ?: "another app", reason)
        return block()
    }

    /** Reports, on every call, a screen of [pkg] the SDK can't see. */
    fun reportUnseen(pkg: String, reason: String) {
        onLog("$reason: $pkg is in front")
    }

    /** With Auto fallback on, keeps the screen as a search saw it on the device, for a failure report. */
    fun captureScreenshot() {
        // The command's output is not used; screencap -p writes the image on the device at
        // SEARCH_SCREENSHOT_PATH, over the previous one.
        if (autoFallbackEnabled) context.runOrEmpty(SCREENSHOT_TIMEOUT_MS, "screencap", "-p", SEARCH_SCREENSHOT_PATH)
    }

    companion object {
        /**
         * Each dumpsys read is bounded by this, so a slow foregroundPackage takes at most about
         * two reads plus one pause, some 10.2 s.
         */
        private const val FOCUS_READ_TIMEOUT_MS = 5_000L
        private const val FOCUS_RETRY_MS = 200L
        private const val SCREENSHOT_TIMEOUT_MS = 10_000L
        private const val SEARCH_SCREENSHOT_PATH = "/data/local/tmp/devtool-search.png"

        /** `mCurrentFocus=Window{5f3c u0 com.example/com.example.Main}` gives `com.example`. */
        private val FOCUS_REGEX = Regex("""mCurrentFocus=Window\{\S+ \S+ ([A-Za-z0-9_.]+)[/}]""")

        /** The failure for a command the SDK can't deliver while Auto fallback is off. */
        fun unreachable(error: Throwable): Throwable = AssertionError(
            "the in-app SDK can't reach the screen in front of the app (${error.message}); " +
                "turn on Auto fallback in the driver settings to drive it through adb",
            error,
        )
    }
}
