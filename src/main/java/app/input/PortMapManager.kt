/*
 * Shares a device-side JSON port map among host processes. allocate takes the map's lock, reads
 * the map, picks a port from the map and the device's listening sockets, then writes the entry
 * stamped with this process's owner key. The process remembers each allocation and its shell,
 * which lets release and fallbackPort work from just the serial and package. Release removes only
 * entries that this process still owns on the device.
 */
package app.input

import ge.devtool.app.storage.AppLogger
import java.util.concurrent.ConcurrentHashMap

/**
 * The in-app SDK port map on each device (`/data/local/tmp/devscenario-sdk-ports.json`): gives a
 * session's app its own device port, which the app's SDK binds when it starts, and takes it back.
 * Entries are owned by this host process ([ownerKey]).
 */
internal object PortMapManager {
    private const val PORT_MAP_PATH = "/data/local/tmp/devscenario-sdk-ports.json"
    private const val LOCK_PREFIX = "devtool"

    /** The SDK's port range, 7755 through 7784; 7755 is the port an SDK binds without a map entry. */
    private val SDK_PORTS = 7755 until 7785

    /** The key this host process writes as the owner of its entries. */
    val ownerKey: String by lazy { ProcessOwner.current().toKey() }

    // Per "serial/package": the port allocated in this process; per serial: the shell it went through.
    private val allocated = ConcurrentHashMap<String, Int>()
    /**
     * Kept so release can reach the device without being handed a shell.
     */
    private val shells = ConcurrentHashMap<String, AdbShell>()

    fun store(serial: String, shell: AdbShell): PortMapStore = PortMapStore(serial, shell, PORT_MAP_PATH, LOCK_PREFIX)

    /**
     * Under the map's lock: picks [packageName]'s port from the map and the device's listening
     * sockets, and writes it back with this process as owner. Throws when the map can't be
     * read or written or the range is full.
     */
    fun allocate(serial: String, packageName: String, shell: AdbShell): Int {
        val store = store(serial, shell)
        // Reading, choosing and writing under one lock keeps two processes from taking the same
        // port.
        val port = store.withLock {
            val map = store.readPortMap()
            val port = InAppPortAllocator.allocatePort(packageName, map, store.scanPorts(packageName, SDK_PORTS), SDK_PORTS)
            store.writePortMap(map.with(packageName, port, PortMapOwner(ownerKey, System.currentTimeMillis())))
            port
        }
        // Recorded only after the write succeeded. If anything throws, nothing is kept, and
        // fallbackPort gives 7755.
        shells[serial] = shell
        allocated["$serial/$packageName"] = port
        return port
    }

    /** The device port to use when the map can't be updated: the one allocated before, else the SDK's default. */
    fun fallbackPort(serial: String, packageName: String): Int = allocated["$serial/$packageName"] ?: SDK_PORTS.first

    /** Drops [packageName]'s entry from the map when this process allocated it; failures are only logged. */
    fun release(serial: String, packageName: String) {
        // A package this process never allocated on this serial returns without touching the
        // device.
        allocated.remove("$serial/$packageName") ?: return
        val shell = shells[serial] ?: return
        runCatching {
            val store = store(serial, shell)
            store.withLock {
                val map = store.readPortMap()
                // Only an entry still owned by this process is removed, and its port and owner
                // record go together.
                if (map.owners[packageName]?.session == ownerKey) {
                    store.writePortMap(SdkPortMap(map.ports - packageName, map.owners - packageName))
                }
            }
        }.onFailure { AppLogger.w("PortMapManager", "releasing $packageName's in-app SDK port on $serial failed", it) }
    }
}
