/*
 * Refreshes the timestamp on this process's port-map entries under the map's lock, so concurrent
 * allocations don't overwrite the write.
 */
package app.input

/** Keeps this process's entries in a device's in-app SDK port map marked as live. */
internal object PortMapOwnerSync {
    /** Under the map's lock, stamps every entry this process owns with the current time. */
    fun refresh(serial: String, shell: AdbShell) {
        val store = PortMapManager.store(serial, shell)
        store.withLock { store.writePortMap(store.readPortMap().touch(PortMapManager.ownerKey, System.currentTimeMillis())) }
    }
}
