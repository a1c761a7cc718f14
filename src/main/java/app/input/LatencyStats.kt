package app.input

/** One published snapshot of the heartbeat latencies: the sample count, median and p95 in ms, and the phase timings of the last handshake. */
data class LatencyStats(
    val sampleCount: Int,
    val medianMs: Long,
    val p95Ms: Long,
    val deviceBarrierStats: Map<String, Long>,
)
