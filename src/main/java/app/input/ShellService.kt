package app.input

import ge.devtool.app.androiddriver.DevtoolAndroidDriverException
import ge.devtool.app.e2e.engine.E2eUnsupportedCommandException

/**
 * ShellService — queues system properties ([setSystemProperties]) and runs
 * app-code actions ([runAppAction]) through the in-app SDK driver, resetting
 * the shared [EventRecorder] afterwards. It never reads the screen.
 */
class ShellService(
  private val driver: DeviceSource?,
  // Whether the driver settings select the in-app SDK.
  private val inAppSdkSelected: Boolean,
  // Shared recorder: a completed shell call may change what it observes.
  private val session: EventRecorder,
) {
  // The driver, only while the in-app SDK is selected; null otherwise, which
  // makes the calls below throw [E2eUnsupportedCommandException].
  private val inAppDriver: DeviceSource?
    get() = if (inAppSdkSelected) driver else null

  /**
   * Apply the named system properties through the in-app SDK driver, then
   * reset the session. An empty map is a no-op.
   */
  fun setSystemProperties(properties: Map<String, String>) {
    // This returns before the driver check, so an empty map neither throws without the in-app SDK
    // nor resets the session.
    if (properties.isEmpty()) return
    val device = inAppDriver
      ?: throw E2eUnsupportedCommandException(
        "setSystemProperty needs the in-app SDK driver (the app links app-instrumentation and Driver settings select the in-app SDK); the UIAutomator driver runs outside the app process. The values were not applied.",
      )
    device.setSystemProp(properties)
    // This runs only after a successful apply; if the apply throws, the session is not reset.
    session.reset()
  }

  /**
   * Call an app-code action and return its flat string map. A driver failure
   * reporting `Unknown method` or `unsupported in` surfaces as
   * [E2eUnsupportedCommandException]; any other failure is re-thrown.
   */
  fun runAppAction(
    action: String,
    params: Map<String, String>,
    timeoutMs: Long,
  ): Map<String, String> {
    // This check sits outside the try, so an unsupported driver throws without resetting the
    // session.
    val device = inAppDriver
      ?: throw E2eUnsupportedCommandException("appAction needs the in-app SDK driver (the app links app-instrumentation and Driver settings select the in-app SDK); the UIAutomator driver can't run app code.")
    // Cache reset runs even when the action THROWS.
    return try {
      try {
        device.appAction(action, params, timeoutMs)
      } catch (e: DevtoolAndroidDriverException) {
        // Map the SDK's unsupported-action signals to
        // [E2eUnsupportedCommandException], re-throw any other failure.
        val reason = e.message.orEmpty()
        // This is a substring match on the message. A null message becomes empty and is re-thrown
        // unchanged.
        if ("Unknown method" in reason || "unsupported in" in reason) {
          throw E2eUnsupportedCommandException("appAction needs an in-app SDK that supports app actions (Android app-instrumentation with DevScenarioInstrumentation.registerAction) ($reason)")
        }
        throw e
      }
    } finally {
      // The reset runs on success, on the mapped unsupported error, and on a re-thrown failure.
      session.reset()
    }
  }

  private companion object
}
