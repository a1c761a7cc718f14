package app.input

import ge.devtool.app.androiddriver.AdbCommandException
import ge.devtool.app.util.ProcessOutput
import kotlin.time.Duration

/**
 * The minimal seam for running adb against a device: execute a command and get a result.
 * [AdbShellRunner] is the production implementation.
 */
interface AdbShell {
    /** True only for [AdbShellRunner]; other implementations default to false. */
    val isLocal: Boolean get() = false

    /** Runs [arguments] against [serial] (or adb's default device when null) and returns its stdout.
     *  [arguments] are passed verbatim, one argument each. */
    fun run(serial: String?, vararg arguments: String): String

    /** Like [run] but with a per-command [timeout]; the default ignores it. */
    fun runWithTimeout(serial: String?, timeout: Duration, vararg arguments: String): String = run(serial, *arguments)

    /** Like [runWithTimeout] but returns the full [ProcessOutput] (exit code + stdout + stderr); the
     *  default wraps [runWithTimeout]'s stdout with exit code 0. */
    fun runForOutput(serial: String?, timeout: Duration, vararg arguments: String): ProcessOutput =
        ProcessOutput(0, runWithTimeout(serial, timeout, *arguments), "")

    /**
     * Runs [arguments] with the default timeout and returns its stdout, throwing
     * [AdbCommandException] on a non-zero exit.
     */
    fun execOrThrow(serial: String?, vararg arguments: String): String {
        // With the default runForOutput the exit code is always 0, so this only throws for
        // implementations that override it.
        val out = runForOutput(serial, Timeouts.defaultTimeout, *arguments)
        // The command in the exception is the arguments joined by spaces.
        if (out.exitCode != 0) throw AdbCommandException(out.exitCode, arguments.joinToString(" "), out.combinedOutput)
        return out.stdout
    }
}
