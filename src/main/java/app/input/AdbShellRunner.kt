/*
 * The production adb seam: every override forwards its serial, timeout and arguments unchanged to
 * the matching AdbCommandRunner call, so the interface defaults that drop the timeout or report
 * exit code 0 do not apply.
 */
package app.input

import ge.devtool.app.util.AdbCommandRunner
import ge.devtool.app.util.ProcessOutput
import kotlin.time.Duration

/** The [AdbShell] backed by [AdbCommandRunner]. */
object AdbShellRunner : AdbShell {
    /**
     * The only implementation reporting true, since AdbShell's default is false.
     */
    override val isLocal: Boolean get() = true
    override fun run(serial: String?, vararg arguments: String): String = AdbCommandRunner.run(serial, *arguments)
    override fun runWithTimeout(serial: String?, timeout: Duration, vararg arguments: String): String =
        AdbCommandRunner.runWithTimeout(serial, timeout, *arguments)
    override fun runForOutput(serial: String?, timeout: Duration, vararg arguments: String): ProcessOutput =
        AdbCommandRunner.runForOutput(serial, timeout, *arguments)
}
