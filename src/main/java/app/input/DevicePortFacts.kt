package app.input

/** Port and package facts read from a device. */
data class DevicePortFacts(
    /** Ports some other process holds on the device. */
    val heldByOthers: Set<Int>,
    /** Ports this app's own servers are listening on. */
    private val ownListening: List<Int>,
    /** The port recorded as bound by this app, if any. */
    private val ownBound: Int?,
    /** Installed packages. */
    val installed: Set<String>,
) {
    /** The recorded bound port while it is still listening, else the first listening port
     *  inside [range]; null when none fits. */
    fun findFreePort(range: IntRange): Int? {
        ownBound?.takeIf { it in ownListening }?.let { return it }
        // List order decides which port is returned. An empty list, or no port inside range, gives
        // null.
        return ownListening.firstOrNull { it in range }
    }
}
