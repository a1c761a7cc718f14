package app.input

/**
 * Per-backend hook for an SDK session.
 */
interface SdkSession {
    val sessionName: String?

    /** Whether this session's device SDK surface is compatible; true by default. */
    val isSupported: Boolean get() = true

    /**
     * These hooks default to no-ops, so a backend overrides only the ones it needs.
     */
    fun onStart() {}

    fun onVisibilityChanged(visible: Boolean) {}

    /**
     * No default, so every session must implement this.
     */
    fun onConnectionChanged(connected: Boolean): Boolean

    fun onEvent(event: Refreshable) {}

    /** The liveness verdict for a step whose screen read ended as [request]; null when this session has no probe. */
    fun probeLiveness(request: SessionRequest): SdkLivenessVerdict? = null

    /** The connection-diagnostics report, or null when this session has none. */
    val report: SdkConnectionReport? get() = null
}
