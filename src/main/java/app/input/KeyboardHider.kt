package app.input

import ge.devtool.app.storage.AppLogger

/**
 * The "hide the keyboard" command. Uses the in-app SDK when there is one; otherwise sends one `KEYCODE_BACK`
 * when the IME is seen up, judged from the SDK's IME state or from a `dumpsys window` dump.
 *
 * Takes the shell runner and the user-facing notifier as plain function parameters so a test drives the whole
 * command without a device.
 */
class KeyboardHider(
  /** Public driver RPC primitive. Null for drivers without an in-app SDK. */
  private val sdk: DeviceSource?,
  /** Runs a shell command and returns its output. */
  private val runShell: (List<String>) -> String,
  private val notifier: (String) -> Unit,
) {

  /**
   * Hides the keyboard: one SDK call when a backend supports it, otherwise the back-key probe. On the
   * in-app-SDK path the SDK's own visibility facts are authoritative: if the keyboard was visible and still is,
   * surface a warning and send nothing further.
   */
  fun hideKeyboard() {
    sdk?.let { source ->
      val result = hideViaSdk(rpc = source)
      if (result != null) {
        // Warns only when the keyboard was up and stayed up. If it was never visible, nothing is
        // said.
        if (result.wasVisible && !result.hidden) {
          AppLogger.w("KeyboardHider", "hideKeyboard: the in-app SDK reports the keyboard still up")
          notifier("\u26a0\ufe0f keyboard didn't hide; it may cover what the next step taps")
        }
        // Once the SDK replied, no BACK key is sent on any outcome.
        return
      }
      // A failed hide call is answered from the SDK's IME state when it has one, before the dump
      // probe.
      if (source.getImeState() != null) {
        // Answer with the IME state instead of guessing from the dump.
        attempt { isImeShown(rpc = source) }
        return
      }
    }
    attempt {
      isKeyboardShownInDump()
    }
  }

  /** The SDK's hide as a reply handle; null when the SDK call itself failed (→ falls back to the dump check). */
  private fun hideViaSdk(rpc: DeviceSource): KeyboardHideResult? {
    // Any exception from the call is swallowed and read as no reply.
    val reply = runCatching { rpc.call("hideKeyboard", null) }.getOrNull()
    return if (reply != null) NodeParser.parseVisibilityChange(reply) else null
  }

  /** Sends one BACK key when [isStillUp] says the keyboard is up on two checks in a row. */
  private fun attempt(isStillUp: () -> Boolean) {
    // Both checks must read "up". A single false reading sends nothing, because on Android a BACK
    // with no keyboard shown acts on the app.
    if (isStillUp()) {
      if (isStillUp()) {
        runShell(backKeyArgs)
      }
    }
  }

  private fun isKeyboardShownInDump(): Boolean {
    // A failed dump reads as an empty one.
    val dump = runCatching { runShell(dumpsysWindowArgs) }.getOrDefault("")
    return isKeyboardShown(dump = dump)
  }

  private fun isImeShown(rpc: DeviceSource): Boolean {
    val state = rpc.getImeState()
    // An unknown IME state counts as hidden, so no key is sent.
    return state != null && state.visible
  }

  companion object {
    private val dumpsysWindowArgs = listOf("dumpsys", "window", "InputMethod")

    /** The back key press that dismisses the keyboard. */
    private val backKeyArgs = listOf("input", "keyevent", "KEYCODE_BACK")

    /** Markers that mean the IME window is hidden. */
    private val hiddenMarkers = listOf("isOnScreen=false", "isVisible=false", "mHasSurface=false")

    /**
     * Finds the `InputMethod` window's block in a `dumpsys window` dump and says whether it is shown: no hidden
     * marker, a surface, and a visible view.
     */
    fun isKeyboardShown(dump: String): Boolean {
      // Keeps the lines after the `Window{…InputMethod}` header up to the next `Window{` line. The
      // header line itself is excluded.
      val ime = dump.lineSequence()
        .dropWhile { line -> !line.contains("Window{") || !line.contains("InputMethod}") }
        .drop(n = 1)
        .takeWhile { line -> !line.contains("Window{") }
        .joinToString(separator = "\n")
      // No IME window block: not shown.
      if (ime.isBlank()) return false
      // Any one hidden marker makes the keyboard count as hidden.
      val visibleByFlag = hiddenMarkers.none { it in ime }
      // A surface and view visibility 0x0 must both be present as well.
      return visibleByFlag && "mHasSurface=true" in ime && "mViewVisibility=0x0" in ime
    }
  }
}
