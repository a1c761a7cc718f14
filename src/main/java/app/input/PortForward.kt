package app.input

import kotlin.time.Duration
import kotlin.time.Duration.Companion.seconds

/**
 * An `adb forward` from this host's [hostPort] to the devscenario SDK's port on the device [serial],
 * plus the `adb shell` probes used around it.
 */
internal class PortForward(
    private val serial: String,
    private val runner: AdbShell,
    private val hostPort: Int,
) {
    /**
     * Device port currently forwarded to — set by a successful [forward],
     * cleared by [removeForward]. `null` while nothing is forwarded.
     */
    @Volatile
    var forwardedPort: Int? = null
        private set

    /** Reads the SDK's port file from the app sandbox via `run-as`; `null` on any failure. */
    fun readPortFile(packageName: String): Int? =
        runCatching {
            parsePort(
                runner.run(
                    serial,
                    "shell", "run-as", packageName,
                    "cat", "files/devscenario-sdk-port",
                )
            )
        }.getOrNull()

    /**
     * Installs `adb forward tcp:<hostPort> tcp:<devicePort>`; throws when adb fails.
     */
    fun forward(devicePort: Int) {
        // forwardedPort is set only after adb succeeds; if this throws, the previous value stays.
        runner.execOrThrow(serial, "forward", "tcp:$hostPort", "tcp:$devicePort")
        forwardedPort = devicePort
    }

    /** `adb forward --remove` — failures are ignored, callers can't act on them. */
    fun removeForward() {
        // The record is cleared even when removal fails, so isForwardLost then reports false.
        runCatching { runner.run(serial, "forward", "--remove", "tcp:$hostPort") }
        forwardedPort = null
    }

    /**
     * `adb forward --remove` bounded by [timeout]. No-op unless a forward was installed.
     */
    fun removeForward(timeout: Duration) {
        // Unlike the untimed overload, this one skips adb entirely when no forward is recorded.
        if (forwardedPort == null) return
        runCatching { runner.runWithTimeout(serial, timeout, "forward", "--remove", "tcp:$hostPort") }
        forwardedPort = null
    }

    /**
     * Live check against `adb forward --list` for this serial: `true` when a forward was installed
     * but its rule is no longer listed. `false` when nothing was forwarded or the list can't be read.
     */
    fun isForwardLost(): Boolean {
        val devicePort = forwardedPort ?: return false
        val out = runCatching {
            runner.runWithTimeout(
                serial,
                adbTimeout,
                "forward", "--list",
            )
        }.getOrNull() ?: return false
        // The rule is matched only among this serial's lines of the list.
        val needle = AdbOutputParser.formatForwardRule(hostPort, devicePort)
        return !AdbOutputParser.findForwardRules(out, serial).contains(needle)
    }

    /** [forward] that reports failure as `false` instead of throwing. */
    fun tryForward(devicePort: Int): Boolean = runCatching { forward(devicePort) }.isSuccess

    /**
     * Packages whose uid owns a LISTEN socket on [listeningPort] on the device.
     */
    fun packagesListeningOn(listeningPort: Int): List<String> {
        // A read failure becomes empty text, so no uid is found and the result is an empty list.
        val sockets = runCatching {
            runner.run(serial, "shell", "cat", "/proc/net/tcp6", "/proc/net/tcp")
        }.getOrDefault("")
        // With no listening uid, the package list is never queried.
        val uid = findUidForPort(sockets, listeningPort) ?: return emptyList()
        val out = runCatching {
            runner.run(serial, "shell", "cmd", "package", "list", "packages", "-U")
        }.getOrDefault("")
        return packagesForUid(out, uid)
    }

    /**
     * Whether [packageName] has a running process; `null` when that can't be told.
     */
    fun isProcessRunning(packageName: String): Boolean? = findPids(packageName)?.isNotEmpty()

    /** Whether [packageName] must not be launched: it names one of the blocked launcher markers. */
    fun isLaunchBlocked(packageName: String): Boolean =
        PermissionRules.leakActivityNames.any { packageName.contains(it, ignoreCase = true) }

    /**
     * Ensures the `adb forward` is live for [devicePort]. Does nothing when [forwardedPort]
     * already equals it. Returns `true` when a fresh forward was applied this call.
     */
    fun ensureForwarded(devicePort: Int): Boolean {
        // This compares only the recorded port and does not query adb.
        if (forwardedPort == devicePort) return false
        // On failure forwardedPort keeps its old value and the result is false.
        return runCatching { forward(devicePort); true }.getOrDefault(false)
    }

    /**
     * `true` when `pidof` prints at least one numeric pid; any failure counts as `false`.
     */
    fun hasPid(packageName: String): Boolean {
        val out = runCatching { runner.run(serial, "shell", "pidof", packageName) }.getOrDefault("")
        // For example, "1234 5678" gives true; blank output splits to one empty token and gives
        // false.
        return out.trim().split(Regex("\\s+")).any { tok -> tok.isNotEmpty() && tok.all { it.isDigit() } }
    }

    /**
     * Launches the package's launcher activity via `adb shell am start -W`.
     * Returns `null` on success, otherwise a description of what went wrong.
     */
    fun launchMainActivity(packageName: String): String? {
        // Query launcher activities, skipping components that match a blocked marker.
        val queryOut = runCatching {
            runner.run(
                serial,
                "shell",
                "cmd", "package", "query-activities",
                "--brief",
                "-a", "android.intent.action.MAIN",
                "-c", "android.intent.category.LAUNCHER",
                packageName,
            )
        }.getOrElse { return "listing its launcher activities failed: ${it.message}" }
        // Blocked launcher components are already filtered out; when none remain, the last output
        // line goes into the message.
        val component = findPackageLine(queryOut, packageName)
            ?: return "no launcher activity (${queryOut.trim().lineSequence().lastOrNull().orEmpty()})"
        val startOut = runCatching {
            runner.run(
                serial,
                "shell", "am", "start", "-W",
                "-a", "android.intent.action.MAIN",
                "-c", "android.intent.category.LAUNCHER",
                "-n", component,
            )
        }.getOrElse { return "am start -n $component failed: ${it.message}" }
        // Scan each trimmed line of the output for an error report.
        val rejection = startOut.lineSequence()
            .map { it.trim() }
            .firstOrNull { it.startsWith("Error") || it.startsWith("Exception") }
        // Only a line starting with Error or Exception counts as rejection; any other output means
        // success.
        return rejection?.let { "am start -n $component: $it" }
    }

    /**
     * `pidof` bounded by 2s: the pids, an empty set when none run (exit code 0 or 1),
     * `null` when the check itself failed.
     */
    fun findPids(packageName: String): Set<Int>? {
        val raw = runCatching {
            runner.runForOutput(serial, 2.seconds, "shell", "pidof", packageName)
        }.getOrNull() ?: return null
        // Non-numeric tokens are dropped, so stray text cannot become a pid.
        val pids = raw.stdout.trim().split(Regex("\\s+"))
            .mapNotNull { it.toIntOrNull() }
            .toSet()
        // Parsed pids win over the exit code; with none, pidof exit 1 (no match) or 0 gives an
        // empty set, and any other code gives null.
        return when {
            pids.isNotEmpty() -> pids
            raw.exitCode == 0 || raw.exitCode == 1 -> emptySet()
            else -> null
        }
    }
}
