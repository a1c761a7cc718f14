package app.input

import java.util.concurrent.ConcurrentHashMap

/**
 * Tracks ports that other owners hold. [port] is preferred; otherwise the port last
 * marked free is offered, as long as nobody else has taken it since.
 */
class PortAllocator(private val port: Int, private val owner: String?) {
    private val taken: MutableSet<Int> = ConcurrentHashMap.newKeySet()

    @Volatile
    private var lastFree: Int? = null

    fun observe(port: Int?, session: String?) {
        if (port == null || session == null) return
        // With no owner every session counts as ours, so each observed port is freed and becomes
        // the last free one.
        if (owner != null && session != owner) taken += port else markFree(port)
    }

    fun markFree(freePort: Int?) {
        if (freePort == null) return
        lastFree = freePort
        taken -= freePort
    }

    fun isTaken(value: Int): Boolean = value in taken

    fun nextFree(): Int? = when {
        // The preferred port wins whenever it is free, even if another port was freed later.
        port !in taken -> port
        else -> lastFree?.takeIf { it !in taken }
    }
}
