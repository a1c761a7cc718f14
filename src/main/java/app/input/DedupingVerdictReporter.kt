package app.input

/**
 * Reports each distinct SDK-liveness verdict at most once, returning it for the immediate step
 * result.
 *
 * @property verdictSource classification + wording for a request, called on every [reportOnce].
 * @property onNewVerdict receives the in-app line of a verdict not reported before.
 */
internal class DedupingVerdictReporter(
    private val verdictSource: (SessionRequest) -> SdkLivenessVerdict?,
    private val onNewVerdict: (line: String) -> Unit,
) {
    /**
     * Membership uses data-class equality on kind and sentence. The same kind with a different
     * sentence counts as new and is reported again.
     */
    private val reported = HashSet<SdkLivenessVerdict>()

    /**
     * Reports the verdict rendered as an in-app line if not already reported (set once), and
     * returns the verdict, or null when there is none.
     */
    fun reportOnce(requestData: SessionRequest): SdkLivenessVerdict? {
        // verdictSource runs on every call, even for a verdict that was already reported.
        val verdict = verdictSource(requestData) ?: return null
        // add() returns true only for the first insertion, so under the lock exactly one
        // concurrent caller reports a given verdict. The callback runs outside the lock.
        val firstReport = synchronized(reported) { reported.add(verdict) }
        if (firstReport) onNewVerdict(verdict.inAppLine())
        return verdict
    }
}
