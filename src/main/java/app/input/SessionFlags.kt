/*
 * Bundles the callbacks the tap engine shares with the session and owns the dialog guard. setFlag
 * and isFlagSet just write and read dialogGuard.enabled, so the user's switch and the tap engine
 * see one flag.
 */
package app.input

/**
 * The session's dialog guard and what the tap engine needs beside it. While the guard is on, a
 * window that intercepts a tap is handed to the session's [TapInterceptor]; the user switches it
 * with [setFlag], and a tap turns it on for itself while [dialogOpen] reports a dialog open.
 *
 * @property onLog user-facing notices.
 * @property pollSleepMs the pause between polls.
 * @property describeSelector renders a selector for messages.
 * @property dialogOpen whether a system dialog (a biometric prompt) is open over the app now.
 */
class SessionFlags(
    val onLog: (String) -> Unit,
    val pollSleepMs: (Long) -> Unit,
    val describeSelector: (Selector) -> String,
    val dialogOpen: () -> Boolean,
) {
    /** On while intercepted taps go to the [TapInterceptor]; starts on. */
    val dialogGuard = ToggleFlag()

    fun setFlag(value: Boolean) {
        dialogGuard.enabled = value
    }

    fun isFlagSet(): Boolean = dialogGuard.enabled
}
