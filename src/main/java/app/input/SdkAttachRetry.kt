package app.input

import ge.devtool.app.androiddriver.DevtoolAndroidDriverException

/**
 * Makes the first in-app SDK attach survive the app not running yet, so a run can start on a cold
 * device.
 *
 * When the first attach can't find the SDK, the target is launched once and the attach is retried
 * until the timeout runs out. The wait ends early when the target can't be launched, when the
 * launcher reports a failure, or when the target's process ends.
 *
 * On success the driver behaves exactly as if the SDK had been there from the start; on timeout it
 * fails in bounded time.
 */
internal class SdkAttachRetry(
  /** Attaches once, throwing if no in-app SDK is reachable yet. */
  private val sdkFactory: () -> DeviceSource,
  /** Asks whether the target app can be launched and is running, and launches it. */
  private val probe: PortForward,
  /** The attachment's application id, or null for a package-free device. */
  private val packageName: String?,
  /** Notified of every attach failure before it's thrown, so a cold-device failure is diagnosable. */
  private val reporter: DiagnosticsLog,
  /** Length of one polling round; the timeout is split into rounds of this length. */
  private val retryIntervalMs: Long,
) {
  /**
   * Attaches once, and if nothing is reachable, starts the target and retries until [timeoutMs] runs
   * out, or fails immediately when it can't be started. [onStart] reports the launch so it can be
   * logged.
   */
  fun attach(timeoutMs: Long, onStart: (String) -> Unit): DeviceSource {
    // Existing projects attach the In-App SDK once and proceed immediately, so the common path pays
    // nothing here. Only when the first call fails do we look at why and decide whether to retry.
    val firstError =
      try {
        return sdkFactory()
      } catch (e: Exception) {
        // Only Exception is caught, so an Error from the first attach propagates unreported.
        e
      }

    // attach() fails through the reporter, never a bare throw, so every failure is reported.
    fun fail(): Nothing = throw report(firstError, "attach failed")

    if (packageName == null) fail() // Package-free device: no application id to launch.

    // A blocked target fails with the original attach error and is never launched.
    if (probe.isLaunchBlocked(packageName)) fail()

    val failure = probe.launchMainActivity(packageName)
    // The launcher's reason follows the first line of the original error, which stays attached as
    // the cause.
    if (failure != null) {
      throw report(
        DevtoolAndroidDriverException("${firstLine(firstError)} Couldn't start $packageName: $failure", firstError),
        "attach failed: couldn't start $packageName",
      )
    }
    // Called once, and only after a launch that reported no failure.
    onStart(packageName)

    // Round count, at least one. For example, 10_000 ms at 500 ms gives 20 attach attempts, and
    // 300 ms at 500 ms still gives one. retryIntervalMs must be non-zero or this division throws.
    val rounds = (timeoutMs / retryIntervalMs).coerceAtLeast(1L).toInt()
    var lastError: Exception = firstError
    // The process check runs before every attempt. Only an explicit false aborts; a null (unknown)
    // answer keeps waiting.
    repeat(rounds) {
      val roundEnd = System.currentTimeMillis() + retryIntervalMs
      // A crash means the SDK will never come up, so the whole wait would time out for nothing.
      if (probe.isProcessRunning(packageName) == false) {
        throw report(
          DevtoolAndroidDriverException(
            "${firstLine(lastError)} Started $packageName, but its process ended.",
            lastError,
          ),
          "attach failed: $packageName's process ended",
        )
      }
      try {
        return sdkFactory()
      } catch (e: Exception) {
        lastError = e
      }
      // A failed attempt waits out the rest of its round, so the rounds span the timeout.
      Thread.sleep((roundEnd - System.currentTimeMillis()).coerceAtLeast(0L))
    }
    // Reached only when every round threw. The message names the timeout budget, not the time
    // actually spent.
    throw report(
      DevtoolAndroidDriverException(
        "${firstLine(lastError)} Started $packageName first and kept trying for ${timeoutMs}ms.",
        lastError,
      ),
      "attach failed after starting $packageName",
    )
  }

  /** The first line of [error]'s message, or an empty string when it has none. */
  private fun firstLine(error: Exception): String = error.message?.lineSequence()?.first().orEmpty()

  /** Reports [message] as a failed connection and hands [error] back for throwing. */
  private fun <E : Exception> report(error: E, message: String): E {
    // The reporter hears of the failure before the throw. Returning the error lets call sites
    // write `throw report(...)`.
    reporter.notifyConnection(message, force = true)
    return error
  }
}
