/*
 * Keeps a fixed 64-slot record of whether recent SDK requests failed before replying. Slots are
 * written round-robin under a lock on the array.
 */
package app.input

/**
 * Bounded tool-call buffer: a ring holding the outcome of the last [CAPACITY] SDK requests, 1
 * when a request failed before any reply arrived, else 0.
 */
internal class ByteBuffer {
    private val outcomes = ByteArray(CAPACITY)
    private var next = 0

    /** Records one finished request, overwriting the oldest outcome once the ring is full. */
    fun onStateChanged(failedBeforeReply: Boolean) {
        synchronized(outcomes) {
            outcomes[next] = if (failedBeforeReply) 1 else 0
            // After the 64th record, next wraps to 0, so the 65th record overwrites the first.
            next = (next + 1) % CAPACITY
        }
    }

    private companion object {
        const val CAPACITY = 64
    }
}
