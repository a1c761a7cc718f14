package app.input

import ge.devtool.app.androiddriver.PersistentAdbShellLostException
import ge.devtool.app.androiddriver.PersistentAdbShellNotSentException
import ge.devtool.app.androiddriver.PersistentAdbShellTimeoutException
import ge.devtool.app.util.ProcessOutput
import java.io.BufferedReader
import java.io.BufferedWriter
import java.io.IOException
import java.io.InputStreamReader
import java.io.OutputStreamWriter
import java.nio.charset.StandardCharsets
import java.util.UUID
import java.util.concurrent.ExecutionException
import java.util.concurrent.Executors
import java.util.concurrent.TimeUnit
import java.util.concurrent.TimeoutException
import java.util.concurrent.locks.ReentrantLock
import kotlin.concurrent.withLock

/**
 * Holds one interactive `adb -s <serial> shell` and runs commands through it, appending a unique
 * end marker followed by `$?` to detect the command boundary and its exit code.
 *
 * Concurrency: [execute] holds a per-instance [ReentrantLock] for the whole command, so a slow
 * command stalls any concurrent caller on this instance (one shell's stdin can't be multiplexed).
 *
 * A write failure throws [PersistentAdbShellNotSentException]; a missing end marker after the
 * timeout kills the process and throws [PersistentAdbShellTimeoutException]. Either way [isOpen]
 * becomes false.
 */
class PersistentAdbShell(
    private val serial: String,
    private val adbPath: String = "adb"
) : AutoCloseable {

    /**
     * The adb process starts during construction, so a failure to launch adb throws from the
     * constructor.
     */
    private val process: Process =
        newShellProcess(adbPath, serial).start()
    private val writer = BufferedWriter(OutputStreamWriter(process.outputStream, StandardCharsets.UTF_8))
    private val reader = BufferedReader(InputStreamReader(process.inputStream, StandardCharsets.UTF_8))
    private val lock = ReentrantLock()

    // Single-thread executor for reading command output, so a timeout can be enforced per command.
    // Only one command runs at a time (guarded by the lock above), so a single reusable thread suffices.
    private val readerExecutor = Executors.newSingleThreadExecutor { r ->
        Thread(r, "persistent-adb-shell-reader-$serial").apply { isDaemon = true }
    }

    @Volatile
    private var closed = false

    fun isOpen(): Boolean = process.isAlive && !closed

    /**
     * Runs one single-line [command] and returns its combined stdout + stderr with its exit code.
     *
     * A [PersistentAdbShellNotSentException] means the command could not be written to the shell;
     * [PersistentAdbShellTimeoutException] and [PersistentAdbShellLostException] mean it may have run.
     */
    fun execute(command: String, timeoutMs: Long): ProcessOutput = lock.withLock {
        if (!isOpen()) {
            throw PersistentAdbShellNotSentException("PersistentAdbShell died on serial $serial")
        }
        // A fresh random marker per command keeps earlier output or the command text from matching
        // the boundary.
        val marker = "__DEVTOOL_END_" + UUID.randomUUID().toString().replace("-", "") + "__"
        try {
            // The escaped `$?` is expanded by the shell, so the echo prints the marker followed by
            // the command's exit code.
            writer.write("$command\necho $marker\$?\n")
            writer.flush()
        } catch (e: IOException) {
            // After a failed write the shell's input state is unknown, so the instance is not
            // reused.
            closed = true
            throw PersistentAdbShellNotSentException("PersistentAdbShell write failed on serial $serial: ${e.message}")
        }
        val out = StringBuilder()
        // Submit reading to executor so we can enforce the timeout
        val future = readerExecutor.submit<Int> { readUntilMarker(marker, out) }
        val exit = try {
            future.get(timeoutMs, TimeUnit.MILLISECONDS)
        } catch (e: TimeoutException) {
            // readLine does not respond to interrupts; killing the process ends its output so the
            // reader can finish. Unread output would corrupt the next command, so the shell is
            // discarded.
            future.cancel(true)
            closed = true
            runCatching { process.destroyForcibly() }
            close()
            throw PersistentAdbShellTimeoutException("PersistentAdbShell timed out after ${timeoutMs}ms running: $command")
        } catch (e: ExecutionException) {
            closed = true
            throw PersistentAdbShellLostException("adb shell session ended while running: $command")
        }
        // Combined output (stderr is redirected into stdout)
        ProcessOutput(exitCode = exit, stdout = out.toString().trim(), stderr = "")
    }

    /**
     * Collects output lines into [out] until the end marker echoed by [execute], then returns
     * the exit code that follows the marker (0 if it isn't a number).
     */
    private fun readUntilMarker(marker: String, out: StringBuilder): Int {
        while (true) {
            val line = reader.readLine() ?: throw IllegalStateException("adb shell output ended mid-command")
            // Output without a trailing newline shares the marker's line: "abc<marker>0" keeps
            // "abc" and returns 0.
            val idx = line.indexOf(marker)
            val content = if (idx >= 0) line.substring(0, idx) else line
            // A marker alone on its line ends the command without adding an empty line.
            if (idx >= 0 && content.isEmpty()) {
                val trailing = line.substring(idx + marker.length).trim()
                return trailing.toIntOrNull() ?: 0
            }
            if (out.isNotEmpty()) out.append('\n')
            out.append(content)
            if (idx >= 0) {
                val trailing = line.substring(idx + marker.length).trim()
                return trailing.toIntOrNull() ?: 0
            }
        }
    }

    override fun close() {
        // Set first so isOpen is false even if the cleanup below fails.
        closed = true
        runCatching {
            writer.write("exit\n")
            writer.flush()
        }
        runCatching { writer.close() }
        runCatching { process.destroy() }
        // Gives the shell up to 500 ms to exit before killing it.
        if (process.isAlive) {
            runCatching {
                if (!process.waitFor(500, TimeUnit.MILLISECONDS)) {
                    process.destroyForcibly()
                }
            }
        }
        runCatching { process.inputStream.close() }
        runCatching { readerExecutor.shutdownNow() }
    }
}
