package app.input

/** The pause between two polls: a quarter of the interval at first, doubling up to the interval. */
object BackoffPolicy {
    /** For [attempt] 0, 1, 2… gives intervalMs/4, intervalMs/2, then intervalMs; never below 1 ms. */
    fun nextDelay(attempt: Int, intervalMs: Long): Long =
        (intervalMs shr (2 - attempt.coerceIn(0, 2))).coerceAtLeast(1L)
}
