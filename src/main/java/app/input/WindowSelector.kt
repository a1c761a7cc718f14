package app.input

import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.contentOrNull

/**
 * Finds the forwarded port whose driver drives [packageName]. The port list
 * from [inventory] is read once and cached until [reset]; ports already tried
 * since the last [reset] are skipped.
 */
internal class WindowSelector(
    private val packageName: String,
    private val portForward: PortForward,
    /** The target's ports; null counts as none. */
    private val inventory: () -> List<Int>?,
    private val allocator: PortAllocator,
    /** Whether a port may be forwarded and driven at the given stage. */
    private val accept: (Int, ForwardStage) -> Boolean,
) {
    /** The package a driver reported; [reliable] is false when the read failed. */
    private inner class Windows(
        private val reliable: Boolean,
        val packageName: String?,
    ) {
        /**
         * An exact package match always wins. A driver that reported no package counts only if its
         * status read worked and the port came from the inventory.
         */
        fun belongsTo(listed: Boolean): Boolean =
            packageName == this@WindowSelector.packageName ||
                (reliable && packageName == null && listed)
    }

    private var cachedPorts: List<Int>? = null
    private val tried = HashSet<Int>()

    /** Drops the cached port list and the tried ports. */
    fun reset() {
        cachedPorts = null
        tried.clear()
    }

    /**
     * Returns [Verdict.Confirmed] once the driver answers for [packageName],
     * either within [timeoutMillis] on the current forward or on one of the
     * candidate ports; otherwise [Verdict.Dismissed] with the packages the other
     * ports reported. When the forward no longer sits on the port it started
     * on, the driver is started again if that port is accepted for
     * [ForwardStage.RESTORE].
     */
    fun select(
        driver: DeviceSource,
        stage: ForwardStage,
        timeoutMillis: Long,
    ): Verdict {
        // A zero or negative timeout skips the current forward and goes straight to the
        // candidates.
        if (timeoutMillis > 0) {
            driver.start()
            if (driver.awaitForegroundPackage(timeoutMillis, expectedPackage = packageName)) {
                return Verdict.Confirmed
            }
        }
        val reusable = portForward.forwardedPort
        // A null inventory is cached as empty, so it isn't asked again before reset.
        val keptPorts = cachedPorts ?: (inventory() ?: emptyList()).also { cachedPorts = it }
        val packages = LinkedHashSet<String>()

        for (localPort in candidatesFor(reusable, keptPorts)) {
            if (!accept(localPort, stage)) continue
            // Marked before probing, so a port that fails isn't probed again until reset.
            tried += localPort
            val windows = probe(driver, localPort)
            if (windows.belongsTo(localPort in keptPorts)) {
                return Verdict.Confirmed
            }
            // Keeps first-seen order without duplicates.
            windows.packageName?.let { packages += it }
        }

        // Probing restarts the driver on other ports. If the forward moved off the starting port,
        // the driver is started again there.
        if (reusable != null) {
            val current = portForward.forwardedPort
            if ((current == null || current != reusable) && accept(reusable, ForwardStage.RESTORE)) {
                driver.start()
            }
        }
        return Verdict.Dismissed(packages)
    }

    /**
     * The port [portForward] reports for the package first, then the cached
     * ports, leaving out [reusable] and every tried or taken port.
     */
    private fun candidatesFor(reusable: Int?, keptPorts: List<Int>): List<Int> =
        (listOfNotNull(portForward.readPortFile(packageName)) + keptPorts).distinct().filter { localPort ->
            (reusable == null || localPort != reusable) &&
                localPort !in tried &&
                !allocator.isTaken(localPort)
        }

    /** Starts the driver, reads its package and records it for [localPort]. */
    private fun probe(driver: DeviceSource, localPort: Int): Windows {
        driver.start()
        val windows = readPackage(driver)
        // Recorded even when no package was read.
        allocator.observe(localPort, windows.packageName)
        return windows
    }

    private fun readPackage(driver: DeviceSource): Windows {
        val status = runCatching { driver.fetchStatus() as? JsonObject }.getOrNull()
            ?: return Windows(false, null)
        return Windows(true, (status["packageName"] as? JsonPrimitive)?.contentOrNull)
    }
}
