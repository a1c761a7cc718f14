/*
 * Identifies a process by its PID and start time, so a reused PID is not taken for the old
 * process. Keys serialize as "pid@start" and parse back.
 */
package app.input

import kotlin.math.abs

/** A process identity that tells a reused PID apart by the process start time. */
data class ProcessOwner(
    val pid: Long,
    val startMillis: Long?,
) {
    /**
     * A null start gives "123@", which parses back with a null start.
     */
    fun toKey(): String = "$pid@${startMillis ?: ""}"

    fun isRunning(): Boolean {
        val handle = ProcessHandle.of(pid).orElse(null) ?: return false
        if (!handle.isAlive) return false
        // When either start time is unknown, a live PID is enough.
        val expected = startMillis ?: return true
        val actual = handle.info().startInstant().orElse(null)?.toEpochMilli()
            ?: return true
        // Allows up to one second of difference between the start times.
        return abs(actual - expected) <= 1_000L
    }

    companion object {
        fun current(): ProcessOwner {
            val handle = ProcessHandle.current()
            return ProcessOwner(
                pid = handle.pid(),
                startMillis = handle.info().startInstant()
                    .map { it.toEpochMilli() }
                    .orElse(null),
            )
        }

        fun parse(key: String?): ProcessOwner? {
            if (key == null) return null
            // A key without '@' keeps only the PID; a non-numeric PID yields null.
            val parts = key.trim().split('@', limit = 2)
            return ProcessOwner(
                pid = parts[0].toLongOrNull() ?: return null,
                startMillis = parts.getOrNull(1)?.toLongOrNull(),
            )
        }
    }
}
