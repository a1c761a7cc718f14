/*
 * Sets up and tears down the in-app SDK backend for one run, and prints a diagnosis of the SDK's
 * state. connect uses the given serial or else the first online device. It gets a ported session
 * whose files live under the temp folder, then opens the session's WebSocket source. Every failure
 * on that path is printed and turned into null. release belongs only after a successful connect:
 * it closes the session first, then gives back the serial/app claim. check scans the device only
 * when adb lists it online, and passes the running session's ports so the scan can recognise the
 * run's own forward.
 */
package app.input

import java.io.File
import java.io.PrintStream

/**
 * The start's in-app SDK backend (`--backend IN_APP_SDK --app APP_ID`): the run's [session], with
 * its own device port from the device's port map, its `adb forward`, the identity check and the
 * WebSocket [source]. [release] gives the port and the forward back at the end of the run.
 */
internal class SdkStart(val serial: String, val app: String, val session: DriverSession, val source: DeviceSource) {
    /** Closes the session here, so the forward and the device overrides are gone before the run ends. */
    fun release() {
        session.close()
        DriverSession.release(serial, app)
    }

    companion object {
        /** Connects to [app]'s SDK on [serial]; prints the outcome, and returns null when it failed. */
        fun connect(serial: String?, app: String, output: PrintStream): SdkStart? {
            return try {
                val device = serial ?: onlineSerial()
                val session = DriverSession.getOrCreatePorted(device, app, File(System.getProperty("java.io.tmpdir"), "devtool-sdk"))
                val source = try {
                    session.connect()
                } catch (e: Exception) {
                    // No SdkStart exists yet to call release, so without this the port claimed by
                    // getOrCreatePorted would stay taken after a failed connect.
                    DriverSession.release(device, app)
                    throw e
                }
                output.println("connected to $app's in-app SDK on device port ${session.forwardedPort}")
                SdkStart(device, app, session, source)
            } catch (e: Exception) {
                output.println("error: ${e.message ?: e}")
                null
            }
        }

        private fun onlineSerial(): String = AdbDeviceFinder().firstOnlineSerial() ?: error("no online device")

        /**
         * `check`: the in-app SDK facts of the device for `--app` and the diagnosis drawn from
         * them, printed as the verdict, its detail and liveness, and the next step.
         */
        fun check(options: StartOptions, output: PrintStream) {
            val app = options.app ?: error("check needs --app APP_ID")
            // An explicit --serial wins over the running SDK session's device, which in turn wins
            // over the first online device.
            val serial = options.serial ?: options.sdk?.serial ?: onlineSerial()
            // A device counts as online only in adb's "device" state; "offline" or "unauthorized"
            // skip the scan and give facts with online = false.
            val online = AdbDeviceFinder().listDevices().any { it.serial == serial && it.state == "device" }
            val session = options.sdk?.session
            val facts = if (!online) {
                InAppSdkFacts(serial, app, online = false)
            } else {
                AdbPortScanner().scanDevice(
                    serial, app, options.backend == AccessibilityBackend.IN_APP_SDK,
                    runForwardPort = session?.forwardedPort, dumpOnMatch = true, runForwardHostPort = session?.port,
                )
            }
            val diagnosis = diagnose(facts)
            output.println("${diagnosis.verdict.name}: ${diagnosis.verdict.description}")
            output.println("  ${diagnosis.detail}")
            diagnosis.liveness?.let { output.println("  SDK liveness: ${it.name}") }
            output.println("Next: ${diagnosis.nextStep}")
        }
    }
}
