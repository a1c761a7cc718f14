/*
 * Builds, on demand, a diagnostic snapshot of the device side of the SDK connection by running
 * several adb probes. Each probe may fail, which leaves its field null instead of aborting the
 * capture. Captures are serialized and rate-limited on the shared latest report, which readers
 * fetch without locking.
 */
package app.input

import java.time.ZoneId
import kotlin.time.Duration.Companion.seconds

/**
 * Captures the SDK connection report of one device: the app's pids, the device's adb forwards,
 * which of [ports] the app listens on, the app's filtered logcat and [state]'s events.
 * [latestReport] is the latest capture.
 */
internal class ConnectionManager(
    private val serial: String,
    private val adb: AdbShell,
    private val appPackage: String?,
    private val state: TreeChangeSink,
    /** The device ports of the connection: the configured one and the forwarded one. */
    private val ports: () -> List<Int>,
) {
    /**
     * Volatile so that latestReport sees the newest capture made on another thread without taking
     * the lock.
     */
    @Volatile
    private var latest: SdkConnectionReport? = null

    /**
     * This is null without a target app, which makes readListening report null.
     */
    private val listeningPorts = appPackage?.let { ListeningPorts(serial, adb, it) }

    // Only its pidof probe is used, which needs no host port.
    private val pidof = PortForward(serial, adb, hostPort = 0)

    fun latestReport(): SdkConnectionReport? = latest

    /**
     * Captures a new report triggered by [reason]. Unless [force] is set, a capture less than
     * [MIN_INTERVAL_MS] after the previous one is skipped.
     */
    fun reattach(reason: String, force: Boolean = false) {
        synchronized(this) {
            val now = System.currentTimeMillis()
            val last = latest
            // Example: after a report captured at 10 000 ms, a non-forced call at 14 000 ms is
            // skipped, but one at 15 000 ms runs.
            if (!force && last != null && now - last.capturedAt < MIN_INTERVAL_MS) return
            // Empty when the app doesn't run, null when pidof failed.
            val pids = appPackage?.let { pidof.findPids(it)?.map(Int::toString) }
            latest = SdkConnectionReport(
                trigger = reason,
                capturedAt = now,
                targetApp = appPackage,
                pids = pids,
                forwards = readForwards(),
                listening = readListening(),
                logcat = readLogcat(pids),
                connectionEvents = state.lines(),
                zone = ZoneId.systemDefault(),
            )
        }
    }

    /**
     * Any adb failure or timeout becomes a null field rather than aborting the capture.
     */
    private fun readForwards(): List<String>? = runCatching {
        AdbOutputParser.findForwardRules(adb.runWithTimeout(serial, TIMEOUT, "forward", "--list"), serial)
    }.getOrNull()

    private fun readListening(): List<String>? {
        val open = listeningPorts?.listListeningPorts(TIMEOUT) ?: return null
        // Keeps each of the connection's ports that is open, once. For example, ports 5000, 5000
        // and 6000 with only 6000 open give ["6000"].
        return ports().distinct().filter { it in open }.map { it.toString() }
    }

    private fun readLogcat(pids: List<String>?): String? {
        val raw = runCatching {
            adb.runWithTimeout(
                serial, TIMEOUT,
                "logcat", "-d", "-v", "threadtime", *SdkConnectionReport.LOGCAT_FILTERS.toTypedArray(),
            )
        }.getOrNull() ?: return null
        // When the pids are unknown, the filter gets an empty pid list along with the package
        // name.
        return LogcatFilter.filterLogcat(raw, appPackage, pids.orEmpty())
    }

    private companion object {
        const val MIN_INTERVAL_MS = 5_000L
        val TIMEOUT = 5.seconds
    }
}
