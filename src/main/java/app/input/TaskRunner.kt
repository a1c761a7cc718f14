/*
 * Times each run of a reset task into a millisecond count that only grows, so callers can compare
 * counts to see that a reset happened meanwhile. [run] adds each run's duration. [retryIfReset]
 * compares the count with the value it last saw and passes the difference to a retry. Listeners
 * added through [addListener] are told when a wait ends and are asked whether a dialog covers the
 * app. The counts are atomics and the listener list is copy-on-write.
 */
package app.input

import java.util.concurrent.CopyOnWriteArrayList
import java.util.concurrent.atomic.AtomicLong

/**
 * Runs the session's reset task and keeps the milliseconds it has spent in it. A wait that a reset
 * interrupted pushes its deadline back by the time the reset took: [spentMillis] before and after the
 * wait give the amount.
 *
 * @param task The reset itself.
 */
class TaskRunner(private val task: () -> Unit) {
    /**
     * Total milliseconds over all runs; it starts at 0, so 0 means the task has never run.
     */
    private val spentMs = AtomicLong()

    /** The [spentMs] value the last [retryIfReset] saw. */
    private val checkedMs = AtomicLong()

    private val listeners = CopyOnWriteArrayList<ResetTaskListener>()

    /** True once the task has run, so the idle signal below is live. */
    val ready: Boolean get() = spentMs.get() > 0

    /** Runs the reset task and adds the time it took to [spentMillis]. */
    fun run() {
        val start = System.currentTimeMillis()
        try {
            task()
        } finally {
            // At least 1 ms per run, so a run always shows as a change of the signal.
            spentMs.addAndGet(maxOf(1L, System.currentTimeMillis() - start))
        }
    }

    /** Milliseconds spent in the reset task so far; it never decreases. */
    fun spentMillis(): Long = spentMs.get()

    /** The idle signal: the same count as [spentMillis]. A change of it extends a running wait. */
    fun idleMillis(): Long = spentMillis()

    /**
     * Returns [first] when the task has not run since the previous call; otherwise [first] was read
     * across a reset, and [retry] runs with the milliseconds the reset took meanwhile.
     */
    fun <T> retryIfReset(first: T, retry: (offsetMs: Long) -> T): T {
        val spent = spentMs.get()
        // Takes the difference since the last check and moves the check point forward in the same
        // atomic step; e.g. checked 40 and spent 65 give an offset of 25 and a retry, and a second
        // call right after sees 0 and returns [first].
        val offset = spent - checkedMs.getAndSet(spent)
        return if (offset > 0) retry(offset) else first
    }

    /** Adds [listener]; null adds nothing. */
    fun addListener(listener: ResetTaskListener?) {
        listener?.let(listeners::add)
    }

    /** Tells the listeners that a wait for the app has ended. */
    fun notifyIdle() = listeners.forEach { it.onIdle() }

    /** Whether a listener sees a dialog open over the app on the screen [fetch] reads (read only when one listens). */
    fun isDialogOpen(fetch: () -> NodeTree): Boolean = listeners.isNotEmpty() && fetch().let { tree -> listeners.any { it.isDialogOpen(tree) } }
}
