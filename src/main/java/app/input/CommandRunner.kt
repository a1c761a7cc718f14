package app.input

import ge.devtool.app.androiddriver.DevtoolAndroidDriverException
import ge.devtool.app.androiddriver.internal.TapNotDelivered
import ge.devtool.app.storage.AppLogger
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.put

/**
 * Runs one input command through the in-app SDK when there is one, otherwise through `adb shell input`, and
 * records what it did in [recorder].
 */
class CommandRunner(
  /** Runs shell commands; used for raw `input` passthrough when the RPC primitive is absent. */
  private val adb: AdbExecutor,
  /** In-app SDK RPC for `tap`, `text`, `swipe` and `keyevent`. Null sends everything through `input`. */
  private val sdk: DeviceSource?,
  /** Per-command state, reset at the start of every call. */
  private val recorder: EventRecorder,
  /** Another-app / unreachable-screen fallback flow; may be null. */
  private val fallback: SearchSession?,
  /** Whether commands may fall back to the `input` passthrough. */
  private val fallbackEnabled: Boolean,
) {

  /** Runs [args] with the default non-quick gesture behaviour. */
  fun runCommand(vararg args: String): String =
    runCommand(args = arrayOf(*args), quick = false)

  /**
   * Runs [args] through the in-app SDK when one is available, otherwise through `input`. With the fallback
   * enabled, input verbs go straight to `input` while another app is in front. Resets the per-command state first.
   */
  fun runCommand(args: Array<String>, quick: Boolean = false): String {
    // Resets before anything else, so even the no-SDK passthrough starts from empty per-command
    // state and never reports the previous command's fields.
    recorder.reset()
    val sdk = sdk ?: return runAdbShell(args = args)

    // Only the four input verbs are checked against the foreground flow; any other command goes on
    // to the dispatch below even while another app is in front.
    if (fallbackEnabled && args.firstOrNull() in inputCommands) {
      val foreground = fallback?.blockingForeground()
      if (foreground != null) {
        val result = runAdbShell(args = args)
        // Runs after the passthrough has recorded its state, so this command ends with a recorded
        // `input` run and a cleared serial.
        recorder.clearSerial()
        return result
      }
    }

    return when (args.firstOrNull()) {
      "tap" -> runOrFallBack(args) { tapAt(sdk, args, quick, runner = this) }
      "text" -> try {
        // Requires a second argument; without one the index throws before any fallback is tried.
        sdk.inputText(args[1])
        ""
      } catch (e: DevtoolAndroidDriverException) {
        // Unlike runOrFallBack, any driver error goes to the fallback flow here, not just a
        // no-foreground refusal. With the fallback disabled or absent, every error is rethrown,
        // and nothing falls back to a bare passthrough.
        if (fallbackEnabled && fallback != null) {
          fallback.fallBack(e, "in-app SDK can't type there") { runAdbShell(args = args) }
        } else {
          throw e
        }
      }
      "swipe" -> runOrFallBack(args) { swipeAt(args, sdk, runner = this) }
      "keyevent" -> runOrFallBack(args) { keyEvent(sdk, args, runner = this) }
      // A bare `input` with no verb returns the shell output directly and records nothing.
      null -> adb.run("input")
      else -> runAdbShell(args = args)
    }
  }

  /**
   * The selector tap: one SDK call resolves [selector] against the live view tree and taps it. Returns where it
   * tapped, plus any interception. Without an SDK, or with another app in front, taps at [atClientX],[atClientY]
   * through [runCommand]. An undelivered tap throws [TapNotDelivered].
   */
  fun tapElement(
    atClientX: Int,
    atClientY: Int,
    selector: JsonElement,
    hitMinFraction: Int,
    timeoutMs: Int,
    quick: Boolean,
  ): SdkTap {
    // Built up front so a fallback can replay the selector tap as a plain `input tap` at the
    // client point.
    val args = arrayOf("tap", atClientX.toString(), atClientY.toString())
    return if (sdk != null && fallback?.blockingForeground() == null) {
      recorder.reset()
      // Kept when the attempt throws and the fallback runs instead: the client point with no
      // interception.
      var result: SdkTap = SdkTap(point = atClientX to atClientY, interception = null)
      runOrFallBack(args) { result = tapElementAt(sdk, atClientX, atClientY, selector, hitMinFraction, timeoutMs, quick, runner = this, args = args) }
      result
    } else {
      // runCommand resets the per-command state itself.
      runCommand(args = args, quick = quick)
      SdkTap(point = atClientX to atClientY, interception = null)
    }
  }

  /**
   * A tap that also waits for [expect] in the same SDK call and returns any interception. Without an in-app SDK,
   * or with a null [expect], it is a plain tap via [runCommand] and returns null.
   */
  fun tapExpecting(
    x: Int,
    y: Int,
    expect: JsonElement?,
    quick: Boolean,
  ): Interception? {
    val args = arrayOf("tap", x.toString(), y.toString())
    return runExpecting(args, expect, quick) { tapArgs(x, y, quick, it) }
  }

  /**
   * The swipe analogue of [tapExpecting]: an in-place swipe that waits for [expect]. Without an in-app SDK the
   * swipe goes through `input` and [expect] is ignored.
   */
  fun swipeExpecting(
    x1: Int,
    y1: Int,
    durationMs: Long,
    expect: JsonElement?,
  ): Interception? {
    // Start and end are the same point, e.g. 10,20 for 500 ms gives `swipe 10 20 10 20 500`.
    val args = arrayOf("swipe", x1.toString(), y1.toString(), x1.toString(), y1.toString(), durationMs.toString())
    return runExpecting(args, expect, quick = false) { swipeArgs(x1, y1, durationMs, it) }
  }

  /**
   * Pinch gesture. Two fingers are only possible through the in-app SDK, so there is no `input` fallback: no SDK,
   * another app in front, an SDK too old for it, or an unreachable screen all fail with an [AssertionError].
   */
  fun pinch(tool: String, atClientX: Int, atClientY: Int, fromSpan: Int, toSpan: Int, durationMs: Int) {
    val sdk = sdk ?: throw AssertionError(messages.noAdbMessage(tool = tool))
    fallback?.blockingForeground()?.let { foreground -> throw AssertionError(messages.unreachableMessage(tool = tool, foreground = foreground)) }
    recorder.reset()
    // These args are recorded only when the call succeeds; a failed pinch leaves the state as
    // reset.
    val args = arrayOf(tool, atClientX.toString(), atClientY.toString(), fromSpan.toString(), toSpan.toString(), durationMs.toString())
    val reply: JsonElement? = try {
      sdk.call(
        method = "pinch",
        args = buildJsonObject {
          put("x", atClientX)
          put("y", atClientY)
          put("from", fromSpan)
          put("to", toSpan)
          put("durationMs", durationMs)
        },
      )
    } catch (e: DevtoolAndroidDriverException) {
      val detail = e.message.orEmpty()
      // Older SDKs are recognised only by the wording of their error message.
      if ("Unknown method" in detail || "unsupported in" in detail) {
        throw AssertionError("$tool: the app's in-app SDK is too old for two-finger gestures; update app-instrumentation ($detail)")
      }
      if (!isNoForegroundError(e)) throw e
      // Without a foreground name the message says "another window".
      throw AssertionError(messages.unreachableMessage(tool = tool, foreground = fallback?.foregroundName() ?: "another window"))
    }
    record(args = args, response = reply?.toString())
  }

  /**
   * The `expect` dispatch shared by [tapExpecting] and [swipeExpecting]. [build] renders the wire args for the
   * single-entry `expect`; a null [expect] stays a plain command.
   */
  private fun runExpecting(
    args: Array<String>,
    expect: JsonElement?,
    quick: Boolean,
    build: (JsonElement) -> JsonObject,
  ): Interception? {
    // All three conditions are needed for the SDK call. Otherwise the command runs plainly,
    // [expect] is dropped and the result is null.
    return if (expect != null && sdk != null && fallback?.blockingForeground() == null) {
      recorder.reset()
      // Stays null when the attempt failed over to the passthrough.
      var result: Interception? = null
      runOrFallBack(args) { result = dispatchExpect(sdk, args, build, expect, runner = this) }
      result
    } else {
      runCommand(args = args, quick = quick)
      null
    }
  }

  /**
   * Runs [attempt]. A no-foreground error goes to the `input` passthrough when there is no fallback flow, and
   * otherwise through [SearchSession]; any other error propagates. Returns "" on success.
   */
  private fun runOrFallBack(args: Array<String>, attempt: () -> Unit): String = try {
    attempt()
    ""
  } catch (e: DevtoolAndroidDriverException) {
    // Only a no-foreground refusal is recoverable; every other driver error reaches the caller.
    if (!isNoForegroundError(e)) throw e
    when (val search = fallback) {
      null -> runAdbShell(args = args)
      else -> if (!search.canFallBack()) throw SearchSession.unreachable(e) else {
        // fallbackEnabled only decides whether the search flow wraps the passthrough; the
        // passthrough runs either way.
        if (fallbackEnabled) search.fallBack(e, "in-app SDK can't reach that screen") { runAdbShell(args = args) } else runAdbShell(args = args)
      }
    }
  }

  /** Runs the raw `input` passthrough and records it. */
  private fun runAdbShell(args: Array<String>): String {
    // Recorded only after the shell call returns; if it throws, nothing is recorded.
    val result = adb.run("input", *args)
    record(args = args, response = null, via = "adb shell input")
    return result
  }

  /** Updates the per-command diagnostic fields that drive success/error receipts. */
  private fun record(args: Array<String>, response: String?, via: String = "in-app SDK") {
    // Replaces the whole record, so only the last recorded step of a command survives.
    recorder.lastInput = GestureRecord(GestureRecord.formatCommand(args), via, response)
  }

  /** Recognises the in-process layer's no-foreground-window refusal. */
  private fun isNoForegroundError(e: DevtoolAndroidDriverException): Boolean =
    e.message.orEmpty().let { it.contains("No foreground Activity", ignoreCase = true) || it.contains("no foreground", ignoreCase = true) }

  /** Messages for the two-finger gestures that can't run. */
  private class GestureMessages {
    fun noAdbMessage(tool: String): String =
      "$tool needs two fingers, which `adb shell input` can't do: switch Driver settings \u203a Android backend to In-app SDK"
    fun unreachableMessage(tool: String, foreground: String): String =
      "$tool needs two fingers, which only the in-app SDK can do, and it can't reach $foreground in front of the app"
  }

  private companion object {
    /** Shared gesture messages. */
    private val messages = GestureMessages()

    /** Verbs `adb shell input` owns — the only commands the foreground-app fallback may pipe to it. */
    val inputCommands = setOf("tap", "swipe", "keyevent", "text")

    /** `tap` through the in-app SDK. */
    fun tapAt(rpc: DeviceSource, args: Array<String>, quick: Boolean, runner: CommandRunner) {
      // Non-numeric coordinates become 0; missing ones throw.
      val x = args[1].toIntOrNull() ?: 0
      val y = args[2].toIntOrNull() ?: 0
      rpc.tap(x = x, y = y, quick = quick)
      runner.record(args = args, response = null)
    }

    /** `swipe` through the in-app SDK; the duration defaults to 400 ms. */
    fun swipeAt(args: Array<String>, rpc: DeviceSource, runner: CommandRunner) {
      // Index 5 is the optional duration, e.g. `swipe 0 0 100 100` runs for 400 ms.
      val duration = args.getOrNull(5)?.toIntOrNull() ?: 400
      val x1 = args[1].toIntOrNull() ?: 0
      val y1 = args[2].toIntOrNull() ?: 0
      val x2 = args[3].toIntOrNull() ?: 0
      val y2 = args[4].toIntOrNull() ?: 0
      val reply = rpc.swipe(x1 = x1, y1 = y1, x2 = x2, y2 = y2, durationMs = duration)
      runner.record(args = args, response = reply?.toString())
    }

    /** `keyevent` through the in-app SDK. */
    fun keyEvent(rpc: DeviceSource, args: Array<String>, runner: CommandRunner) {
      rpc.pressKey(args[1])
      runner.record(args = args, response = null)
    }

    /**
     * The selector tap on the in-app-SDK path: one SDK call resolves [selector] against the live tree and taps
     * the resolved point; [atClientX],[atClientY] stand in when the reply has no point.
     */
    fun tapElementAt(rpc: DeviceSource, atClientX: Int, atClientY: Int, selector: JsonElement, hitMinFraction: Int, timeoutMs: Int, quick: Boolean, runner: CommandRunner, args: Array<String>): SdkTap {
      val reply = rpc.tapSelector(x = atClientX, y = atClientY, selector = selector, hitMinFraction = hitMinFraction, timeoutMs = timeoutMs, quick = quick)
      runner.record(args = args, response = reply?.toString())
      val tapReply = SelectorTapReply.fromJson(reply)
      // Both the reply and the settle time are stored before the delivery check, so they survive a
      // TapNotDelivered.
      tapReply?.settleMs?.let { runner.recorder.events.put("tapSettleMs", it) }
      // The error names the requested point, not the resolved one.
      if (DeliveryParser.isUndelivered(reply)) throw TapNotDelivered(x = atClientX, y = atClientY)
      // A vanished element is only logged; the tap still counts and returns normally.
      if (tapReply?.found == false) {
        AppLogger.d(
          "InputRouter",
          "selector tap: the element was gone at tap time; tapped the resolved point $atClientX,$atClientY",
        )
      }
      // A reply point of 120,340 wins over a requested 100,300.
      val resolved = tapReply?.point ?: (atClientX to atClientY)
      return SdkTap(point = resolved, interception = InterceptionParser.fromJson(reply))
    }

    /** The `tap` `expect` arguments; `quick` is only sent when set. */
    fun tapArgs(x: Int, y: Int, quick: Boolean, expect: JsonElement): JsonObject = buildJsonObject {
      put("x", x)
      put("y", y)
      put("expect", expect)
      if (quick) put("quick", true)
    }

    /** The `swipe` `expect` arguments: degenerate in-place gesture + durationMs. */
    fun swipeArgs(x1: Int, y1: Int, durationMs: Long, expect: JsonElement): JsonObject = buildJsonObject {
      put("x1", x1); put("y1", y1); put("x2", x1); put("y2", y1)
      // The duration is narrowed to Int on the wire.
      put("durationMs", durationMs.toInt())
      put("expect", expect)
    }

    /** The `expect` dispatch: render the single-entry args, send, decode the interception. */
    fun dispatchExpect(
      rpc: DeviceSource,
      args: Array<String>,
      build: (JsonElement) -> JsonObject,
      expect: JsonElement,
      runner: CommandRunner,
    ): Interception? {
      // The RPC method is the verb itself, "tap" or "swipe".
      val reply = rpc.call(method = args[0], args = build(expect))
      runner.record(args = args, response = reply?.toString())
      // Only taps are checked for delivery.
      if (args[0] == "tap" && DeliveryParser.isUndelivered(reply)) {
        // Non-numeric coordinates are reported as 0.
        throw TapNotDelivered(x = args[1].toIntOrNull() ?: 0, y = args[2].toIntOrNull() ?: 0)
      }
      return InterceptionParser.fromJson(reply)
    }
  }
}
