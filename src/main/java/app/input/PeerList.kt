package app.input

import java.lang.ref.WeakReference
import java.util.concurrent.CopyOnWriteArrayList

/**
 * Tracks the SDK processes seen per port, optionally for one package, and
 * reports a process change to [changeSink] (old pid, new pid) and to the
 * registered listeners.
 */
internal class PeerList(
    private val packageName: String?,
    private val changeSink: TreeChangeSink,
    /**
     * Pids whose entries must not be evicted: while a known process carries
     * one of them, a process on a new port is tracked without reporting a
     * change.
     */
    private val protectedIds: () -> Set<Int>,
) {
    private val listeners = CopyOnWriteArrayList<WeakReference<Refreshable>>()
    private val cache = mutableMapOf<Int?, SdkProcess>()

    fun addListener(listener: Refreshable) {
        // Dropping cleared references here keeps the list from growing with listeners that were
        // collected.
        listeners.removeAll { it.get() == null }
        listeners += WeakReference(listener)
    }

    /**
     * Records [identity]'s process and returns the process it replaces, or
     * null when nothing changed. The protected-set read happens outside the
     * lock, so no foreign callback runs inside it. A process on a new port
     * evicts the other entries only when none of them is still protected.
     */
    fun resolve(identity: SdkIdentity?): SdkProcess? {
        val process = identity?.process ?: return null
        if (packageName != null && identity.packageName != packageName) return null
        val port = identity.port
        val peers = synchronized(this) {
            // A known port needs nothing but the map probe: no snapshot and,
            // below, no protected-set read.
            if (port in cache) {
                emptyList()
            } else {
                cache.toList()
            }
        }
        // Only a new port with known peers reads the protected set. If that read throws, nothing
        // is evicted and no change is reported.
        val protected = if (peers.isEmpty()) null else runCatching { protectedIds() }.getOrNull()
        val cleared = synchronized(this) {
            val previous = cache.put(port, process)
            when {
                previous != null -> previous.takeIf { it != process }
                protected == null -> null
                // Any peer still protected keeps every entry, and the new port is tracked
                // silently.
                peers.any { it.second.pid in protected } -> null
                else -> {
                    peers.forEach { cache.remove(it.first) }
                    // The reported process is the last peer in the map's insertion order.
                    peers.last().second
                }
            }
        } ?: return null
        changeSink.notifyChanged(cleared.pid, process.pid)
        // A throwing listener is skipped, so the rest still refresh.
        for (weak in listeners) weak.get()?.runCatching { refresh() }
        return cleared
    }
}
