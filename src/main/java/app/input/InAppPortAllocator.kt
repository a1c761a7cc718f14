package app.input

/**
 * Allocates the in-app SDK's local listen port, avoiding ports claimed by other apps and ports
 * held by other processes.
 */
internal object InAppPortAllocator {

    /**
     * The port for [packageName], or throws when the range has none free.
     *
     * Candidate order: the free port [facts] find in [range], unless another app claims it;
     * else the port recorded for [packageName] while it is inside [range] and neither claimed
     * nor held; else the first port in [range] that is neither claimed nor held.
     */
    fun allocatePort(
        packageName: String,
        claimedByOthers: SdkPortMap,
        facts: DevicePortFacts,
        range: IntRange,
    ): Int {
        // The package's own claims are excluded, so its recorded port isn't treated as taken by
        // itself.
        val othersClaims = claimedByOthers.portsExcept(packageName)
        val held = othersClaims + facts.heldByOthers
        // The port from facts is checked only against other apps' claims. The recorded port and
        // the ascending scan are also checked against ports held by other processes. An empty
        // range falls through to error().
        return facts.findFreePort(range)?.takeIf { it !in othersClaims }
            ?: claimedByOthers.ports[packageName]?.takeIf { it in range && it !in held }
            ?: range.firstOrNull { it !in held }
            ?: error(
                "no free in-app SDK port in ${range.first}..${range.last} " +
                    "for $packageName (${othersClaims.size} claimed by other apps, " +
                    "${facts.heldByOthers.size} held by other processes)",
            )
    }
}
