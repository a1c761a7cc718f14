/*
 * Settles the screen between scroll steps, either through the in-app SDK's idle wait or by
 * sleeping the whole timeout. A timeout is reported through a callback instead of being thrown, so
 * the scroll carries on either way.
 */
package app.input

/**
 * Waits for the screen to settle after a scroll step. With [waitRangeFn] (only when there is an
 * in-app SDK) the SDK waits for a quiet period of at most [QUIET_MS] within [idleTimeoutMs]; a wait
 * that ends without idle, or fails, goes to [onTimeout] and is never thrown. Without it the wait is
 * a plain [delay] of [idleTimeoutMs].
 */
class IdleWaiter(
    private val waitRangeFn: ((quietMs: Long, timeoutMs: Long) -> DevtoolAndroidAppIdle?)?,
    private val delay: (Long) -> Unit,
    private val idleTimeoutMs: Long,
    private val onTimeout: () -> Unit,
) {
    fun waitForIdle() {
        if (waitRangeFn == null) {
            delay(idleTimeoutMs)
            return
        }
        // The quiet period never exceeds the timeout: a 50 ms timeout asks for 50 ms of quiet, a
        // 2000 ms timeout for 100 ms. A null reply counts as not idle.
        val result = waitRangeFn(QUIET_MS.coerceAtMost(idleTimeoutMs), idleTimeoutMs)
        if (result?.idle != true) onTimeout()
    }

    private companion object {
        /** The quiet period that counts as settled. */
        const val QUIET_MS = 100L
    }
}
