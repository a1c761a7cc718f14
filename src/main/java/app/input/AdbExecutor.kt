package app.input

import ge.devtool.app.androiddriver.internal.AdbShellExitException
import ge.devtool.app.e2e.engine.E2eExecutionException
import ge.devtool.app.storage.AppLogger
import kotlin.time.DurationUnit
import kotlin.time.toDuration

class AdbExecutor(
    private val serial: String?,
    private val runner: AdbShell,
    private val metrics: Metrics = Metrics(),
    private val clock: () -> Long = System::nanoTime,
) {
    @Volatile private var screenSizeCache: Pair<Int, Int>? = null
    @Volatile private var rotationCache: Int? = null
    @Volatile private var cacheResetNanos: Long? = null
    @Volatile private var rotationCheckNanos: Long? = null

    // The overloads without a timeout use a 30 s default; the *WithTimeout variants take an
    // explicit timeoutMs.

    /** Run `adb shell <args>` (default 30 s timeout); fails if the shell exits non-zero. */
    fun run(vararg args: String): String = runWithTimeout(DEFAULT_TIMEOUT_MS, *args)

    fun runWithTimeout(timeoutMs: Long, vararg args: String): String {
        // Each argument is quoted on its own so the remote shell sees distinct words; the String
        // overload passes its command as written.
        val quoted = args.map { ShellQuoter.quote(it) }
        return execShell(timeoutMs, quoted, failOnNonZero = true)
    }

    /** Run a shell `command` string (default 30 s timeout); fails if the shell exits non-zero. */
    fun run(command: String): String = runWithTimeout(DEFAULT_TIMEOUT_MS, command)

    fun runWithTimeout(timeoutMs: Long, command: String): String =
        execShell(timeoutMs, listOf(command), failOnNonZero = true)

    /** Run `adb shell <args>` but tolerate a non-zero exit. */
    fun runUnchecked(vararg args: String): String {
        val quoted = args.map { ShellQuoter.quote(it) }
        return execShell(DEFAULT_TIMEOUT_MS, quoted, failOnNonZero = false)
    }

    /**
     * Run a multi-line shell script on the device by handing it to ONE remote `adb shell`
     * under the default 30 s timeout; a non-zero exit fails with the script body as the command.
     *
     * The body is wrapped in a subshell with stdin closed (`</dev/null`) so it cannot read the
     * shell's stdin, and a stray `exit` inside the body ends the script instead of the session.
     * The cached device info is reset afterwards.
     */
    fun runScript(body: String): String {
        try {
            // The reset runs in finally, so a failing script also drops the cached size and
            // rotation.
            return execShell(DEFAULT_TIMEOUT_MS, listOf("(\n$body\n) </dev/null"), failOnNonZero = true, scriptBody = body)
        } finally {
            resetCache()
        }
    }

    /**
     * Run a shell command and return stdout, swallowing a timeout session error as the empty string
     * instead of propagating it — for best-effort queries whose absence is acceptable. A non-zero
     * exit is tolerated; other failures still propagate.
     */
    fun runOrEmpty(timeoutMs: Long, vararg args: String): String = try {
        val quoted = args.map { ShellQuoter.quote(it) }
        execShell(timeoutMs, quoted, failOnNonZero = false)
    } catch (e: RuntimeException) {
        ErrorLog.report(e)
        // Every failure is logged; only one whose message mentions a timeout becomes the empty
        // string, anything else is rethrown.
        if (e.message?.contains("timed out", ignoreCase = true) == true) "" else throw e
    }

    private fun execShell(timeoutMs: Long, args: List<String>, failOnNonZero: Boolean, scriptBody: String? = null): String {
        // The persistent shell may give no result; the one-shot `adb shell` is the fallback.
        val output = (if (persistentShell && serial != null && runner.isLocal) {
            metrics.measureBlocking("adbShellMs") {
                PersistentAdbShellPool.execute(serial, args.joinToString(" "), timeoutMs)
            }
        } else {
            null
        }) ?: runner.runForOutput(serial, timeoutMs.toDuration(DurationUnit.MILLISECONDS), "shell", *args.toTypedArray())
        // A failing script is reported by its body, not by the subshell wrapper around it.
        if (failOnNonZero && output.exitCode != 0) {
            throw AdbShellExitException(output.exitCode, scriptBody ?: args.joinToString(" "), output.combinedOutput)
        }
        return output.stdout
    }

    /** Run `adb <args>` and return stdout. */
    fun runAdb(vararg args: String): String = runner.run(serial, *args)

    fun runAdbWithTimeout(timeoutMs: Long, vararg args: String): String =
        runner.runWithTimeout(serial, timeoutMs.toDuration(DurationUnit.MILLISECONDS), *args)

    fun runAdbOrEmpty(timeoutMs: Long, vararg args: String): String = try {
        runAdbWithTimeout(timeoutMs, *args)
    } catch (e: RuntimeException) {
        ErrorLog.report(e)
        if (e.message?.contains("timed out", ignoreCase = true) == true) "" else throw e
    }

    /** Physical screen dimensions, adjusted for current rotation. */
    fun getScreenSize(): Pair<Int, Int> {
        // Only the physical size is cached; rotation is applied again on every call.
        val physical = screenSizeCache ?: readScreenSize().also { screenSizeCache = it }
        val rotation = rotationCache ?: currentRotation()
        // Odd rotations are quarter turns, so width and height swap; 1080x2400 at rotation 1 gives
        // 2400x1080.
        val isLandscape = rotation % 2 == 1
        return if (isLandscape) Pair(physical.second, physical.first) else physical
    }

    /** Invalidate cached device info (screen size, rotation). */
    fun resetCache() {
        screenSizeCache = null
        rotationCache = null
        cacheResetNanos = clock()
    }

    /** Refresh cached metadata if it's been stale for >= 5 seconds. */
    fun refreshIfStale() {
        val last = rotationCheckNanos ?: return
        // Nanoseconds to milliseconds: a rotation check 5 s or older drops both caches. Nothing is
        // reset until a rotation has been read at least once.
        if ((clock() - last) / 1_000_000 >= 5_000L) {
            resetCache()
        }
    }

    /** Nothing to release: the pooled persistent shells live as long as the program. */
    fun close() {}

    /** Fail-fast precondition check. */
    fun requireAppId(appId: String) {
        require(appId.isNotBlank()) { "appId must not be blank" }
    }

    // ── internals ──────────────────────────────────────────────────────

    private fun currentRotation(): Int {
        val now = readDisplayRotation()
        rotationCheckNanos = clock()
        val resetAt = cacheResetNanos
        // A rotation read within 1 s of a cache reset is returned but not cached, so the next call
        // reads the device again.
        if (resetAt == null || (clock() - resetAt) / 1_000_000 >= 1_000L) {
            rotationCache = now
        }
        return now
    }

    private fun readScreenSize(): Pair<Int, Int> {
        val output = run("wm", "size")
        val overrideMatch = OVERRIDE_SIZE_PATTERN.find(output)
        // An override size wins over the physical one: with "Physical size: 1080x2400" and
        // "Override size: 720x1600" the result is 720x1600.
        val match = overrideMatch ?: SIZE_PATTERN.find(output)
            ?: throw E2eExecutionException("Could not determine screen size from: $output")
        return Pair(match.groupValues[1].toInt(), match.groupValues[2].toInt())
    }

    private fun readDisplayRotation(): Int {
        // Both rotation signals are fetched in one call; parseRotation picks among them.
        val output = try {
            // A non-zero exit is tolerated because grep exits 1 when no line matches;
            // parseRotation then returns 0.
            execShell(DEFAULT_TIMEOUT_MS, listOf("dumpsys input | grep -E 'SurfaceOrientation|orientation='"), failOnNonZero = false)
        } catch (e: RuntimeException) {
            AppLogger.w("AdbExec", "Could not read the display rotation; using the natural orientation", e)
            // Any failure falls back to rotation 0, so the reported screen size keeps its physical
            // orientation.
            return 0
        }
        return parseRotation(output)
    }

    companion object {
        // The persistent shell is used unless the property is set to "false".
        private val persistentShell: Boolean =
            System.getProperty("devtool.adb.persistentShell")?.lowercase() != "false"
        /** [Timeouts.defaultTimeout] in milliseconds, for the overloads that name no timeout. */
        private val DEFAULT_TIMEOUT_MS = Timeouts.defaultTimeout.inWholeMilliseconds
        private val SIZE_PATTERN = Regex("""(\d+)x(\d+)""")
        private val OVERRIDE_SIZE_PATTERN = Regex("""Override size:\s*(\d+)x(\d+)""")
        private val SURFACE_ORIENTATION_PATTERN = Regex("""SurfaceOrientation:\s*(\d)""")
        private val ORIENTATION_PATTERN = Regex("""orientation=(\d)""")

        /**
         * Parses the rotation value from `dumpsys input` output. Prefers the `displayId=0,` line,
         * then the INTERNAL display line, then `SurfaceOrientation`, then the first `orientation=N`
         * line; returns 0 when nothing matches or the value is outside 0..3.
         */
        internal fun parseRotation(output: String): Int {
            val orientationLines = output.lines().filter { it.contains(ORIENTATION_PATTERN) }
            // Only lines carrying orientation=N are searched, so a displayId=0 line without it is
            // skipped.
            val match = orientationLines.firstOrNull { it.contains("displayId=0,") }?.let { ORIENTATION_PATTERN.find(it) }
                ?: orientationLines.firstOrNull { it.contains("INTERNAL") }?.let { ORIENTATION_PATTERN.find(it) }
                ?: SURFACE_ORIENTATION_PATTERN.find(output)
                ?: orientationLines.firstOrNull()?.let { ORIENTATION_PATTERN.find(it) }

            // The patterns capture a single digit, so 4 to 9 fall back to 0.
            val value = match?.groupValues?.get(1)?.toIntOrNull() ?: return 0
            return if (value in 0..3) value else 0
        }
    }
}
