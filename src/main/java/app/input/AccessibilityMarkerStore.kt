package app.input

import ge.devtool.app.storage.AppLogger
import java.io.File
import java.util.Optional

/**
 * Keeps persistent per-service accessibility-service markers: one file per device holding the
 * device, service component, earlier master-switch state and owning process id.
 */
class AccessibilityMarkerStore(
    private val directory: File,
    /** The owning process id stamped onto the markers this instance writes. */
    private val ownPid: Long = ProcessHandle.current().pid(),
    private val aliveCheck: (Long) -> Boolean = { isPidAlive(it) },
) {
    /** Writes the marker for [device]; a null [wasEnabled] is stored as "unknown". */
    fun writeMarker(device: String, component: String, wasEnabled: Boolean?) {
        runCatching {
            directory.mkdirs()
            // Read back with toBooleanStrictOrNull, so "unknown" returns as null.
            val flag = wasEnabled?.toString() ?: "unknown"
            // Four lines in a fixed order that readMarker depends on, e.g.
            // "svc\n1.2\ntrue\n4242\n".
            markerFileFor(device).writeText("$device\n$component\n$flag\n$ownPid\n")
        }.onFailure { AppLogger.e("A11yServiceMarkers", "Couldn't write the accessibility-service marker for $device", it) }
    }

    /** Deletes the marker for [device]. */
    fun deleteMarker(device: String) {
        // Failures are ignored, and a missing file is not an error.
        runCatching { markerFileFor(device).delete() }
    }

    /**
     * Deletes unreadable markers, and each marker not held by another live process for which
     * [shouldPrune] returns true.
     */
    fun pruneMarkers(shouldPrune: (device: String, component: String, wasEnabled: Boolean?) -> Boolean) {
        // If the directory cannot be listed, nothing is pruned.
        val entries = runCatching { directory.listFiles() }.getOrNull() ?: return
        for (entry in entries) {
            val marker = readMarker(entry)
            when {
                // An unreadable marker file is deleted.
                marker == null -> runCatching { entry.delete() }
                // Markers held by another live process are left to their owner.
                isStale(marker) -> if (shouldPrune(marker.device, marker.component, marker.wasEnabled)) {
                    runCatching { entry.delete() }
                }
            }
        }
    }

    private fun readMarker(file: File): MarkerRecord? {
        val lines = runCatching { file.readLines() }.getOrNull() ?: return null
        // A file with fewer than four lines counts as unreadable, so pruneMarkers deletes it.
        // Extra lines are ignored.
        if (lines.size < 4) return null
        return MarkerRecord(lines[0], lines[1], lines[2].toBooleanStrictOrNull(), lines[3].toLongOrNull())
    }

    // A marker is stale unless another live process owns it; markers without a parsable owner
    // pid stay eligible.
    private fun isStale(marker: MarkerRecord): Boolean {
        val owner = marker.pid ?: return true
        // Markers stamped with this process's own pid count as stale, so they can be pruned as
        // well.
        return owner == ownPid || !aliveCheck(owner)
    }

    // File for a device, with characters outside [A-Za-z0-9._-] replaced by '_'.
    private fun markerFileFor(device: String): File =
        File(directory, Regex("[^A-Za-z0-9._-]").replace(device, "_"))

    private class MarkerRecord(
        val device: String,
        val component: String,
        val wasEnabled: Boolean?,
        val pid: Long?,
    )

    companion object {
        // A pid with no process handle counts as not alive.
        private fun isPidAlive(pid: Long): Boolean = ProcessHandle.of(pid).map { it.isAlive }.orElse(false)
    }
}
