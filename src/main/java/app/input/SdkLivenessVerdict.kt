package app.input

/**
 * A liveness finding: its [kind] and the [sentence] explaining it, in the renderings it needs.
 */
data class SdkLivenessVerdict(
    private val kind: SdkLivenessKind,
    private val sentence: String,
) {
    /** Example: `[diag] SDK liveness: FORWARD_MISSING. <sentence> Next: <hint>`. */
    fun diagnosticLine(): String = "[diag] SDK liveness: ${kind.name}. $sentence Next: ${kind.hint}"

    /** Example: `in-app SDK: SDK liveness: FORWARD_MISSING. <sentence>` — no trailing hint. */
    fun inAppLine(): String = "in-app SDK: SDK liveness: ${kind.name}. $sentence"
}
