/*
 * Sends text, erasing, pasting and key presses to the device for a session. For each call it
 * chooses between the in-app SDK and adb input, depending on whether the SDK can reach the screen
 * at that moment. Typing and focusing first consult the event recorder's unfocused-tap state and
 * retap once. The text commands then wait for the app to go idle in SDK sessions, while key names
 * are normalized into keyevent codes.
 */
package app.input

import ge.devtool.app.e2e.engine.E2eExecutionException

/**
 * The text and key commands of a session. Text goes through [input] (the in-app SDK, else
 * `adb shell input text`), after checking that a text field tapped just before took focus; erasing
 * and pasting use the SDK's own calls when it can reach the screen; keys are `keyevent`s; the
 * keyboard is hidden through [KeyboardHider].
 *
 * @param context the device shell.
 * @param input runs `text` and `keyevent`.
 * @param deviceSource the in-app SDK; null without one.
 * @param events the session state: the tapped field that didn't take focus, and its focus move.
 * @param searchSession the in-app SDK's fallback flow: while another app is in front, input goes through adb.
 * @param inAppSdkSelected whether the session uses the in-app SDK backend.
 * @param waiter waits for a retapped field to take focus.
 * @param onLog user-facing notices.
 * @param watcher waits for the app to settle after typing; null without the SDK.
 */
internal class AppStateRecorder(
    private val context: AdbExecutor,
    private val input: CommandRunner,
    private val deviceSource: DeviceSource?,
    private val events: EventRecorder,
    private val searchSession: SearchSession,
    private val inAppSdkSelected: Boolean,
    private val waiter: WaitService,
    private val onLog: (String) -> Unit,
    private val watcher: ProcessWatcher?,
) {
    /**
     * KeyboardHider receives the SDK itself rather than the sdk getter below, so it is not
     * switched to adb while another app is in front. Its shell calls run through context.
     */
    private val keyboard = KeyboardHider(deviceSource, { args -> context.run(*args.toTypedArray()) }, onLog)

    /** The SDK when it can reach the screen now; null when input goes through adb. */
    private val sdk: DeviceSource?
        get() = deviceSource?.takeIf { searchSession.blockingForeground() == null }

    /** Types [text] into the focused field. */
    fun typeText(text: String) {
        // This runs before typing, so text never lands in a field other than the one tapped. It
        // throws when the retap fails.
        ensureFocus("typeText")
        sendKeys(text)
    }

    /** Sends [text] as typed characters to whatever has focus. */
    fun sendKeys(text: String) {
        // `input text` reads %s as a space and ends the text at a real one.
        input.runCommand("text", if (sdk == null) text.replace(" ", "%s") else text)
        // The pause comes after the text is sent, so the next step sees the app after it has taken
        // the input.
        settle()
    }

    /** Erases up to [count] characters before the cursor. */
    fun eraseText(count: Int) {
        // The getter is read once so the check and the call use the same answer. Each read of sdk
        // asks searchSession again.
        val source = sdk
        // Without the SDK this sends one keyevent carrying count KEYCODE_DEL words. For example,
        // count 3 gives keyevent KEYCODE_DEL KEYCODE_DEL KEYCODE_DEL.
        if (source != null) source.eraseText(count) else input.runCommand(arrayOf("keyevent", *Array(count) { "KEYCODE_DEL" }))
        settle()
    }

    /** Pastes [text] through the clipboard; without the SDK, which alone can set it, types it. */
    fun pasteText(text: String) {
        val source = sdk
        if (source == null) {
            onLog("pasteText: the clipboard can only be set through the in-app SDK; typing the text instead")
            // This returns the result of sendKeys, so the adb path still settles exactly once,
            // inside sendKeys.
            return sendKeys(text)
        }
        // The clipboard is set before the paste key is sent. The paste key goes through input
        // whether or not the SDK is reachable.
        source.setClipboard(text)
        input.runCommand("keyevent", "KEYCODE_PASTE")
        settle()
    }

    /** Presses the key [name]: a key name (`enter`, `tab`), a `KEYCODE_` name or a number. */
    fun pressKey(name: String) {
        // Examples: "page up" becomes PAGE_UP and then KEYCODE_PAGE_UP, "keycode_back" stays
        // KEYCODE_BACK, and "66" stays 66 because an all-digit name passes as a code.
        val key = name.trim().uppercase().replace(' ', '_')
        // Unlike the text commands, key presses don't wait for the app to settle.
        input.runCommand("keyevent", if (key.startsWith("KEYCODE_") || key.all(Char::isDigit)) key else "KEYCODE_$key")
    }

    fun pressBack() = pressKey("KEYCODE_BACK")

    fun pressHome() = pressKey("KEYCODE_HOME")

    /**
     * The number goes through pressKey, where the all-digit rule keeps it unchanged.
     */
    fun pressKeyCode(code: Int) = pressKey(code.toString())

    /** Holds the key [code]; only `adb shell input` can hold a key. */
    fun longPressKeyCode(code: Int) {
        // This goes straight to the shell, bypassing both the SDK and input.
        context.run("input", "keyevent", "--longpress", code.toString())
    }

    /** Waits for the keyboard after a field was focused, and notes it when it stays hidden. */
    fun showKeyboard() {
        ensureFocus("focusElement")
        // It polls every POLL_MS (100 ms) for up to KEYBOARD_WAIT_MS (1 s), which is about ten
        // checks. A keyboard that stays hidden is only logged, and the method returns normally.
        val deadline = System.currentTimeMillis() + KEYBOARD_WAIT_MS
        while (!isKeyboardShown()) {
            if (System.currentTimeMillis() >= deadline) return onLog("focusElement: the keyboard didn't come up")
            Thread.sleep(POLL_MS)
        }
    }

    fun hideKeyboard() = keyboard.hideKeyboard()

    /** Drops the per-command state. */
    fun reset() = events.reset()

    /**
     * Asks the SDK when it can reach the screen. Otherwise, or when the SDK returns no IME state,
     * it parses dumpsys window InputMethod with a 5 s limit.
     */
    private fun isKeyboardShown(): Boolean =
        sdk?.getImeState()?.visible ?: KeyboardHider.isKeyboardShown(context.runOrEmpty(5_000L, "dumpsys", "window", "InputMethod"))

    /**
     * A text field tapped just before that didn't take focus is tapped again; when it still
     * doesn't take focus, [operation] fails rather than type into another field.
     */
    private fun ensureFocus(operation: String) {
        // There is nothing to do when the last tap didn't leave an unfocused field.
        val unfocused = events.unfocusedTap ?: return
        val move = events.pendingFocusMove
        val retap = unfocused.retap
        // Without a way to retap or a recorded focus move there is nothing to retry, so this fails
        // at once.
        if (retap == null || move == null) throw E2eExecutionException(unfocused.describeFailure(operation))
        retap()
        // The focus move's start time is reset to now so the wait measures from the retap. A
        // non-null answer from awaitFocusMove means focus still didn't move.
        if (waiter.awaitFocusMove(move.copy(atMs = System.currentTimeMillis())) != null) {
            throw E2eExecutionException(unfocused.describeFailure(operation))
        }
    }

    /** In an in-app-SDK session, lets the app take in the input before the next step. */
    private fun settle() {
        // Waits at most SETTLE_MS (2 s). Because watcher is null without the SDK, this does
        // nothing then, whatever inAppSdkSelected says.
        if (inAppSdkSelected) watcher?.awaitIdle(SETTLE_MS)
    }

    private companion object {
        const val SETTLE_MS = 2_000L
        const val KEYBOARD_WAIT_MS = 1_000L
        const val POLL_MS = 100L
    }
}
