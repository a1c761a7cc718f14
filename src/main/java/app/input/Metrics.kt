/*
 * Collects named run metrics in one concurrent map. Durations come from a now() mark passed to
 * record(key, mark) or from measureBlocking, counts from record(key), and put overwrites.
 */
package app.input

import java.util.concurrent.ConcurrentHashMap

/**
 * Timings and counters of a run, by key: durations (`…Ms` keys) add up in milliseconds, counts
 * add up by one. Safe to use from several threads.
 */
class Metrics {
    private val values = ConcurrentHashMap<String, Long>()

    /** A start mark for [record]. */
    fun now(): Long = System.nanoTime()

    /** Adds the milliseconds since [startMark] (from [now]) to [key]. */
    fun record(key: String, startMark: Long) {
        // Integer division truncates, so 1.9 ms adds 1 and anything under 1 ms adds 0.
        values.merge(key, (System.nanoTime() - startMark) / 1_000_000, Long::plus)
    }

    /** Counts one more [key]. */
    fun record(key: String) {
        values.merge(key, 1, Long::plus)
    }

    /** Sets [key] to [value]. */
    fun put(key: String, value: Long) {
        values[key] = value
    }

    /** What has been recorded so far, by key. */
    fun snapshot(): Map<String, Long> = values.toSortedMap()

    /** Runs [block] and adds its duration to [key], also when it throws. */
    fun <T> measureBlocking(key: String, block: () -> T): T {
        val start = now()
        try {
            return block()
        } finally {
            record(key, start)
        }
    }
}
