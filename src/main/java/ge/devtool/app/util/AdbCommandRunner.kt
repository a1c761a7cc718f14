/*
 * Runs adb as a child process and collects its exit code and output under one time limit. [run]
 * and [runWithTimeout] return only the stdout that [runForOutput] collects. [runForOutput] builds
 * the command line, starts the process, reads both streams on background threads and waits.
 * [deliverFile] uses it for a pull and turns a non-zero exit into an exception.
 */
package ge.devtool.app.util

import app.input.Timeouts
import ge.devtool.app.androiddriver.AdbCommandException
import ge.devtool.app.androiddriver.DevtoolAndroidDriverException
import java.io.File
import java.io.IOException
import java.io.InputStream
import java.util.concurrent.FutureTask
import java.util.concurrent.TimeUnit
import java.util.concurrent.TimeoutException
import kotlin.concurrent.thread
import kotlin.time.Duration

/**
 * Runs one `adb` command: `adb [-s serial] <arguments>`, each argument passed verbatim. adb is
 * found on PATH.
 */
object AdbCommandRunner {
    private const val ADB = "adb"

    /** Runs with the default timeout and returns stdout, whatever the exit code. */
    fun run(serial: String?, vararg arguments: String): String =
        runWithTimeout(serial, Timeouts.defaultTimeout, *arguments)

    /** Returns stdout, whatever the exit code; a timeout throws. */
    fun runWithTimeout(serial: String?, timeout: Duration, vararg arguments: String): String =
        runForOutput(serial, timeout, *arguments).stdout

    /**
     * Returns the exit code and both streams; a non-zero exit is returned, not thrown. A failed
     * start or a run past [timeout] throws, the latter with "timed out" in its message.
     */
    fun runForOutput(serial: String?, timeout: Duration, vararg arguments: String): ProcessOutput {
        // e.g. serial X1 with arguments shell and ls gives adb -s X1 shell ls; a null serial
        // leaves out -s.
        val command = listOf(ProcessRunner.resolveCommand(ADB)) +
            (if (serial != null) listOf("-s", serial) else emptyList()) + arguments
        val process = try {
            ProcessRunner.configure(ProcessBuilder(command)).start()
        } catch (e: IOException) {
            throw DevtoolAndroidDriverException("adb ${arguments.joinToString(" ")} could not start: ${e.message}", e)
        }
        // With stdin closed at once, a command that reads input sees its end instead of waiting.
        process.outputStream.close()
        // Both streams are drained at once so a full pipe can't stall the process.
        val stdout = drain(process.inputStream)
        val stderr = drain(process.errorStream)
        // One deadline covers the process and both stream reads; e.g. a 30 s timeout and an exit
        // after 10 s leave the reads up to 20 s.
        val deadline = System.nanoTime() + timeout.inWholeNanoseconds
        try {
            if (!process.waitFor(timeout.inWholeNanoseconds, TimeUnit.NANOSECONDS)) throw TimeoutException()
            // A child that adb left running may still hold the pipes; the deadline bounds the wait.
            val left = { maxOf(0L, deadline - System.nanoTime()) }
            return ProcessOutput(process.exitValue(), stdout.get(left(), TimeUnit.NANOSECONDS), stderr.get(left(), TimeUnit.NANOSECONDS))
        } catch (e: TimeoutException) {
            // Reached when the process or either stream read runs past the deadline; the process
            // is killed before the timeout is reported.
            process.destroyForcibly()
            throw DevtoolAndroidDriverException("adb ${arguments.joinToString(" ")} timed out after ${timeout.inWholeMilliseconds} ms")
        }
    }

    /**
     * Each stream is read to its end on its own daemon thread and decoded as UTF-8; the FutureTask
     * hands the text to whoever waits on it.
     */
    private fun drain(stream: InputStream): FutureTask<String> =
        FutureTask { stream.use { it.readBytes().toString(Charsets.UTF_8) } }.also { thread(isDaemon = true) { it.run() } }

    /** Copies the device file [devicePath] on [serial] into the local file [localFile] (`adb pull`). */
    fun deliverFile(serial: String, devicePath: String, localFile: File) {
        // Creates any missing parent folders of the destination before the pull.
        localFile.absoluteFile.parentFile?.mkdirs()
        val out = runForOutput(serial, Timeouts.defaultTimeout, "pull", devicePath, localFile.absolutePath)
        if (out.exitCode != 0) throw AdbCommandException(out.exitCode, "pull $devicePath", out.combinedOutput)
    }
}
