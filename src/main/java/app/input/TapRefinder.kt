package app.input

import ge.devtool.app.androiddriver.internal.TapCovered
import ge.devtool.app.androiddriver.internal.TapNotDelivered
import ge.devtool.app.e2e.engine.E2eElementNotFoundError
import ge.devtool.app.e2e.engine.E2eExecutionException
import ge.devtool.app.storage.AppLogger

/**
 * Delivers a tap to the element a selector resolves to, re-looking the element
 * up and re-running the tap when the tap missed it or a window covered it.
 *
 * - [TapNotDelivered]: retried at most [UNDELIVERED_RETRY_MAX] times within the
 *   deadline, then reported as an element that was not found.
 * - [TapCovered]: retried while a dialog is open (turning the dialog guard on),
 *   otherwise until more than [COVERED_RETRY_MAX] retries or the deadline; then
 *   the step fails naming what the dialog shows.
 * - a plain [AssertionError]: thrown as-is on the first attempt; after a retry
 *   it becomes a not-found error, or the covering dialog's error once the
 *   deadline has passed with no dialog open.
 *
 * The deadline starts at the first failure and is pushed back by what the
 * reset task measured during each attempt.
 */
internal class TapRefinder(
    private val recorder: EventRecorder,
    private val defaultTimeout: () -> Long,
    private val clock: () -> Long,
    private val onWait: (Long) -> Unit,
    private val dialogGuard: ToggleFlag,
    private val dialogOpen: () -> Boolean,
) {
    /**
     * Runs [block], re-looking-up the element and re-running the tap when it
     * is covered by a window, the tap was not delivered to it, or a retried
     * attempt fails. [block] receives the timeout for the attempt: the step's
     * own at first, then what is left of the deadline. [onRetry] runs before
     * every re-attempt, after the reset.
     */
    fun <T> tap(
        selector: Selector,
        timeout: Long?,
        onRetry: () -> Unit = {},
        block: (retryTimeout: Long?) -> T,
    ): T {
        // The guard's earlier state is saved here so it can be restored after the tap, including
        // when a covered tap turned it on.
        val guardWas = dialogGuard.enabled
        // The guard stays off for the tap and is restored whatever the outcome.
        dialogGuard.enabled = false
        try {
            return Attempt(selector, timeout, onRetry).run(block)
        } finally {
            dialogGuard.enabled = guardWas
        }
    }

    /** State of one tap: its deadline, the retry counters and the timeout for the next attempt. */
    private inner class Attempt(
        private val target: Selector,
        private val timeout: Long?,
        private val onRetry: () -> Unit,
    ) {
        private val startTime = clock()
        /**
         * Long.MAX_VALUE marks a deadline not yet started; startDeadline and accountPause both
         * test for it.
         */
        private var deadline = Long.MAX_VALUE // end time, unbounded until granted
        private var deliveryFailures = 0 // taps that were not delivered
        private var coveredCount = 0 // taps a window covered
        private var lastCovered: TapCovered? = null // the newest covering failure
        private var retryTimeout = timeout

        fun <T> run(block: (retryTimeout: Long?) -> T): T {
            while (true) {
                // Read before the attempt so the deadline can be pushed back by
                // what the reset task measured meanwhile.
                val resetsBefore = recorder.resetTask.spentMillis()
                try {
                    return block(retryTimeout)
                } catch (miss: TapNotDelivered) {
                    accountPause(resetsBefore)
                    startDeadline()
                    // Cleared so that a later failed lookup reports a not-found error rather than
                    // an older covering window.
                    lastCovered = null
                    deliveryFailures++
                    if (deliveryFailures > UNDELIVERED_RETRY_MAX || clock() >= deadline) {
                        throw E2eElementNotFoundError(
                            "${movedMessage(target)} (${miss.message})",
                            clock() - startTime,
                        )
                    }
                    // An undelivered tap is retried at once, without the grace wait.
                    relookup(miss.message, countsTime = false)
                } catch (covered: TapCovered) {
                    accountPause(resetsBefore)
                    startDeadline()
                    coveredCount++
                    when {
                        dialogOpen() -> dialogGuard.enabled = true

                        // While a dialog is open, a covered tap is retried with no count or
                        // deadline limit. Only without a dialog do the limits of 100 retries or
                        // the deadline end the step.
                        coveredCount > COVERED_RETRY_MAX || clock() >= deadline -> throw interceptedError(covered)
                    }
                    lastCovered = covered
                    relookup(covered.message, countsTime = true)
                    // The wait and reset in relookup can run past the deadline, so it is checked
                    // again here.
                    if (!dialogOpen() && clock() >= deadline) {
                        throw interceptedError(covered)
                    }
                } catch (notFound: AssertionError) {
                    accountPause(resetsBefore)
                    // Without any retry the failure is the step's own.
                    if (deliveryFailures == 0 && coveredCount == 0) {
                        // Rethrown unchanged, because no retry has happened yet.
                        throw notFound
                    }
                    val newest = lastCovered
                    if (newest != null && !dialogOpen() && clock() >= deadline) {
                        // The deadline passed with the tap still covered and no
                        // dialog open: report the covering window.
                        throw interceptedError(newest)
                    }
                    throw E2eElementNotFoundError(
                        "${movedMessage(target)}; ${notFound.message}",
                        clock() - startTime,
                    )
                }
            }
        }

        private fun interceptedError(covered: TapCovered) = E2eExecutionException(
            "tap on ${ViewFinder.describe(target)} was intercepted by a dialog showing '${covered.window.interceptedBy}'",
        )

        /**
         * Adds what the reset task measured during the attempt. For example, readings of 1000
         * before and 1400 after push the deadline 400 later.
         */
        private fun accountPause(resetsBefore: Long) {
            // Only a granted deadline is pushed back.
            if (deadline != Long.MAX_VALUE) deadline += recorder.resetTask.spentMillis() - resetsBefore
        }

        private fun startDeadline() {
            // The first failure starts the deadline. For example, with the clock at 10000 and a
            // timeout of 5000, the deadline is 15000.
            if (deadline == Long.MAX_VALUE) deadline = clock() + (timeout ?: defaultTimeout())
        }

        /**
         * Logs and records the retry, waits (when [countsTime]) up to
         * [RETARGET_GRACE_MILLIS] but never past the deadline, resets the
         * driver and runs the step's own [onRetry], then hands the rest of the
         * deadline to the next attempt.
         */
        private fun relookup(reason: String?, countsTime: Boolean) {
            AppLogger.d(TAG, "touch on ${ViewFinder.describe(target)} not made ($reason); looking it up again")
            recorder.events.record("tapRefinds")
            // Waits 100 at most. With 40 left it waits 40, and past the deadline it waits 0.
            if (countsTime) onWait(RETARGET_GRACE_MILLIS.coerceAtMost((deadline - clock()).coerceAtLeast(0L)))
            recorder.reset()
            onRetry()
            // Never negative. Once the deadline has passed, the next attempt gets a timeout of 0.
            retryTimeout = (deadline - clock()).coerceAtLeast(0L)
        }
    }

    /** Stable "moved or disappeared" message, shared by the not-found paths. */
    private fun movedMessage(selector: Selector) =
        "tap on ${ViewFinder.describe(selector)}: the element moved or disappeared before the tap"

    companion object {
        private const val TAG = "TapRefinder"

        /** Covered taps retried, while no dialog is open, before the step fails. */
        private const val COVERED_RETRY_MAX = 100

        /** Longest wait before re-looking-up a covered tap. */
        private const val RETARGET_GRACE_MILLIS = 100L

        /** Undelivered taps retried before the element is reported as not found. */
        private const val UNDELIVERED_RETRY_MAX = 5
    }
}
