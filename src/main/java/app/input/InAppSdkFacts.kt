package app.input

/**
 * A snapshot of what can be seen about one in-app SDK on one device.
 * [diagnose] only reads it.
 *
 * Null means "could not read it": the diagnosis must not reason from a value
 * it does not actually have.
 */
internal data class InAppSdkFacts(
    val serial: String,
    val appId: String,
    val online: Boolean,
    /**
     * Whether the in-app SDK is the run transport. Runs use UIAutomator
     * otherwise, and the diagnosis says so when the SDK fails.
     */
    val instrumentationSelected: Boolean = true,
    val installed: Boolean = false,
    val pids: List<String> = emptyList(),
    val assignedPort: Int? = null,
    val boundPort: Int? = null,
    /** devicePort of the runs' forward. */
    val runForwardPort: Int? = null,
    /** hostPort of the run forward. */
    val runForwardHostPort: Int? = null,
    /**
     * `adb forward --list`. Null means adb could not answer: the forward is
     * unknown, not missing.
     */
    val forwards: List<String>? = emptyList(),
    /** TCP-listening ports; null = adb could not answer, like [forwards]. */
    val listeningPorts: Set<Int>? = null,
    /** One probe per candidate port, in probe order. */
    val probes: List<InAppSdkPortProbe> = emptyList(),
    val dumpNodes: Int? = null,
    val dumpError: String? = null,
)
