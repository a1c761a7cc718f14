package app.input

/** What [diagnose] saw first and what the agent should do about it. */
internal data class InAppSdkDiagnosis(
    val verdict: ProbeStatus,
    val detail: String,
    val nextStep: String,
    /** Set when re-forwarding repairs the link: the device port the SDK answers on. */
    val fixPort: Int? = null,
    /** What the probes showed about the SDK's liveness, when known. */
    val liveness: SdkLivenessKind? = null,
)
