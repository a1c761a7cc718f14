/*
 * Keeps a rolling log of one SDK session's connection events, each line prefixed with the local
 * wall-clock time, for the connection report. Every recording method builds a readable line and
 * passes it to [addLine], which drops the oldest line once fifty are held. [lines] returns a copy
 * taken under the same lock. [setAttachInfo] also remembers the last status reply, so an identical
 * reply adds nothing.
 */
package app.input

import java.time.ZoneId

/**
 * The connection events of one SDK session as timestamped lines, newest last, bounded to the
 * last [MAX_LINES]. Thread-safe; [lines] feeds the connection report's events.
 */
internal class TreeChangeSink {
    /**
     * Guarded by its own monitor, which also guards [attachInfo].
     */
    private val events = ArrayDeque<String>()

    // The last attach info recorded, so a repeated status reply adds no line.
    private var attachInfo: Triple<String?, String?, Int?>? = null

    fun lines(): List<String> = synchronized(events) { events.toList() }

    fun addLine(line: String) {
        // The timestamp is formatted before the lock is taken, so lines from two threads can be
        // stored in a different order than their stamps.
        val stamped = "${TimeFormatter.formatTime(System.currentTimeMillis(), ZoneId.systemDefault())} $line"
        synchronized(events) {
            // At the cap the oldest line is removed first, so the deque never holds more than
            // [MAX_LINES].
            if (events.size == MAX_LINES) events.removeFirst()
            events.addLast(stamped)
        }
    }

    /** A failed connect's message. */
    fun note(message: String?) = addLine("connect failed: ${message ?: "no message"}")

    /** The forward the session attached through. */
    fun record(port: Int?) = addLine("attached on device port ${port ?: "?"}")

    fun recordRecreate(hostPort: Int, devicePort: Int, ok: Boolean) =
        addLine("forward tcp:$hostPort -> tcp:$devicePort was lost; re-creating it ${if (ok) "worked" else "failed"}")

    fun recordRepoint(from: Int?, to: Int?, stage: ForwardStage) =
        addLine("forward moved (${stage.label}): device port ${from ?: "?"} -> ${to ?: "?"}")

    fun recordAttach(previous: Int?, current: Int, stage: ForwardStage) =
        addLine("${stage.label}: device port ${previous ?: "none"} -> $current")

    /** What the SDK's status reply said; a repeat of the last one adds no line. */
    fun setAttachInfo(appPackage: String?, version: String?, port: Int?) {
        val info = Triple(appPackage, version, port)
        synchronized(events) {
            // A reply equal in all three parts, nulls included, returns here; any change is stored
            // before its line is added.
            if (info == attachInfo) return
            attachInfo = info
        }
        addLine("SDK ${appPackage ?: "?"} ${version ?: "?"} on device port ${port ?: "?"}")
    }

    fun setReattached(reattached: Boolean) = addLine(if (reattached) "reattached" else "reattach timed out")

    /** The app's SDK process changed: the app restarted. */
    fun notifyChanged(oldPid: Int, newPid: Int) = addLine("app process changed: pid $oldPid -> $newPid")

    fun noteMismatch(packageName: String?, port: Int?) =
        addLine("${packageName ?: "an unidentified SDK"} answered on device port ${port ?: "?"}")

    fun noteExhausted(maxAttempts: Int) = addLine("re-follow gave up after $maxAttempts attempts")

    fun recordFailure(message: String?, port: Int?, followedPort: Int?, reason: String) =
        addLine(
            "connect on device port ${port ?: "?"} failed (${message ?: "no message"}); " +
                (followedPort?.let { "followed to device port $it" } ?: "not followed: $reason"),
        )

    private companion object {
        const val MAX_LINES = 50
    }
}
