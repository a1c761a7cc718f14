package app.input

import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow

/**
 * Rolling latency sampler: keeps the last [SAMPLE_COUNT] samples in a ring
 * buffer and publishes the sample count, median, p95 and a [statsSource]
 * snapshot to [state] after each sample.
 */
internal class LatencyTracker(private val statsSource: () -> Map<String, Long>) {
    private val samples = LongArray(SAMPLE_COUNT)
    private var sampleCount = 0
    private var writeIndex = 0
    private val lock = Any()

    private val mutableState = MutableStateFlow<LatencyStats?>(null)
    val state: StateFlow<LatencyStats?> = mutableState.asStateFlow()

    fun recordSample(elapsedMs: Long) {
        val snapshot = synchronized(lock) {
            samples[writeIndex] = elapsedMs
            writeIndex = (writeIndex + 1) % SAMPLE_COUNT
            if (sampleCount < SAMPLE_COUNT) sampleCount++
            samples.copyOf(sampleCount)
        }
        // The copy is sorted outside the lock, leaving the ring order untouched.
        val sorted = snapshot.apply { sort() }
        // For an even count this takes the upper middle, e.g. 64 samples gives index 32.
        val median = sorted[sorted.size / 2]
        // Example: 64 samples gives (63 × 95) / 100 = 59. A single sample gives index 0.
        val p95 = sorted[((sorted.size - 1) * 95 / 100).coerceAtLeast(0)]
        mutableState.value = LatencyStats(
            sampleCount = sorted.size,
            medianMs = median,
            p95Ms = p95,
            deviceBarrierStats = statsSource(),
        )
    }

    fun reset() {
        synchronized(lock) {
            // Old values stay in the array but are never read, because the copy takes only
            // sampleCount slots.
            sampleCount = 0
            writeIndex = 0
        }
        mutableState.value = null
    }

    private companion object {
        // Ring-buffer capacity.
        const val SAMPLE_COUNT = 64
    }
}
