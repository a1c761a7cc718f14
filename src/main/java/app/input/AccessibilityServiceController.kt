package app.input

import ge.devtool.app.storage.AppLogger
import java.io.File
import kotlin.time.Duration.Companion.seconds

/**
 * Enables an accessibility service on a device over `adb shell settings` while something holds it,
 * and turns it back off after the last [release] or at JVM shutdown. The state found before the
 * first [acquire] is also written to a marker store, so the next [initSnapshots] can turn off what
 * a crashed run left enabled.
 *
 * The bookkeeping is a single component + hold count per device.
 */
object AccessibilityServiceController {

    /**
     * One hold per device. The component is fixed by the first acquire, and later acquires with
     * another component only raise the count.
     */
    private data class Held(
        val component: String,
        /** null = the master switch couldn't be read ⇒ release leaves it as it is. */
        val wasEnabled: Boolean?,
        var refCount: Int,
    )

    private val commandTimeout = 5.seconds

    /**
     * Also guards shutdownHookInstalled, which is only touched from initSnapshots while this
     * monitor is held.
     */
    private val holds = HashMap<String, Held>() // device → hold; under [holds] monitor

    // Crash-persistent prior state; null until [initSnapshots].
    @Volatile private var snapshots: AccessibilityMarkerStore? = null
    @Volatile private var shutdownHookInstalled = false

    /** True for a known API level of 34 (Android 14) or later; a null API level counts as not. */
    fun isApi34OrLater(apiLevel: Int?): Boolean = apiLevel != null && apiLevel >= 34

    /**
     * Wires the persistence dir (once) and finishes any crashed run's cleanup — disable the dead
     * process's leftover service, best effort, before anything new is enabled.
     */
    fun initSnapshots(dir: File) {
        synchronized(holds) {
            // A later call with a different dir is ignored, so the first dir wins for the whole
            // run.
            if (snapshots != null) return
            val store = AccessibilityMarkerStore(File(dir, "a11y-service-snapshots"))
            snapshots = store
            // Installed before pruning, so a hold taken after this point is still undone at
            // shutdown.
            installShutdownHook()
            // Crashed-run leftovers: turn off the component each marker names.
            store.pruneMarkers { device, expectedComponent, wasEnabled ->
                disableService(device, expectedComponent, wasEnabled, AdbShellRunner)
            }
        }
    }

    /** True if [device] currently has a hold. */
    fun isHeld(device: String): Boolean = synchronized(holds) { device in holds }

    /**
     * Takes a hold for [device]. The first hold snapshots the master switch, writes a marker and
     * enables [component]; later holds only raise the count.
     *
     * @param device an adb serial.
     * @param component the service's flattened component name.
     */
    fun acquire(device: String, component: String, shell: AdbShell) {
        synchronized(holds) {
            val h = holds[device]
            if (h == null) {
                // First acquire since we last saw it release (or ever): snapshot what state we found, so
                // a release can put it back rather than guess.
                val wasEnabled = getSetting(device, shell, KEY_ENABLED).getOrNull()?.let { it == "1"  }
                // The hold exists even if the enable below fails, so reenable can retry it.
                holds[device] = Held(component, wasEnabled, 1)
                // Persist the prior state before enabling anything, so a crash from here on still
                // leaves a marker to restore from.
                snapshots?.writeMarker(device, component, wasEnabled)
                enableService(device, component, shell)
            } else {
                // The component argument is ignored here; the count only goes up.
                h.refCount += 1
            }
        }
    }

    /** Enables the held component on [device] again, if there is a hold; the count is unchanged. */
    fun reenable(device: String, shell: AdbShell) {
        synchronized(holds) {
            holds[device]?.let { enableService(device, it.component, shell) }
        }
    }

    /** Drops one hold on [device]. The last one turns the component back off and, if that is
     *  verified, deletes the crash marker. No-op when [device] has no hold. */
    fun release(device: String, shell: AdbShell) {
        synchronized(holds) {
            // An unknown device is a no-op, so an extra release cannot push the count negative.
            val prev = holds[device] ?: return@synchronized
            prev.refCount -= 1
            if (prev.refCount > 0) return@synchronized
            // Removed before disabling, so a failed disable does not keep the hold; only the
            // marker stays for the next initSnapshots.
            holds.remove(device)
            // Marker deleted only on a verified restore (see [disableService]).
            if (disableService(device, prev.component, prev.wasEnabled, shell)) {
                snapshots?.deleteMarker(device)
            }
        }
    }

    // --- internals ---

    /**
     * Enables [component] **alongside whatever else is enabled**, preserving the user's own enabled
     * accessibility services. The authoritative enable is the `enabled_accessibility_services` list;
     * `accessibility_enabled` is just the master switch, set on so the service actually runs.
     */
    private fun enableService(device: String, component: String, shell: AdbShell) {
        // An unreadable list turns nothing on.
        val existing = parseServiceList(
            getSetting(device, shell, KEY_SERVICES).getOrElse {
                AppLogger.e(
                    "A11yServiceController",
                    "Couldn't read $KEY_SERVICES on $device; not turning the SDK's service on",
                    it,
                )
                return
            },
        )
        // Never adds a duplicate. For example, "a/.X:b/.Y" plus "c/.Z" gives "a/.X:b/.Y:c/.Z".
        val merged = if (component in existing) existing else existing + component
        // Services put fails ⇒ master switch untouched.
        if (merged != existing && !putSetting(device, shell, KEY_SERVICES, merged.joinToString(":"))) return
        // Written whenever the list already had the component or was written successfully, even if
        // the switch was already on.
        putSetting(device, shell, KEY_ENABLED, "1")
    }

    /** Removes [component] from the enabled list; turns the master switch off only if it was off before
     *  [enableService] AND no services remain. Other services are untouched. Verified: returns `true`
     *  only when [component] is provably not enabled afterwards (gate for deleting its marker —
     *  [release]). A read failure touches nothing and returns false (list left as it is — it may
     *  still name [component]). */
    private fun disableService(device: String, component: String, wasEnabled: Boolean?, shell: AdbShell): Boolean {
        val list = getSetting(device, shell, KEY_SERVICES).getOrElse {
            // Left as it is — the list may still name [component].
            AppLogger.e(
                "A11yServiceController",
                "Couldn't read $KEY_SERVICES on $device; left as it is (may still list $component)",
                it,
            )
            return false
        }
        val existing = parseServiceList(list)
        val remaining = existing - component
        val servicesRemoved = if (component !in existing) {
            // Counts as success, so the marker is still deleted.
            true // already gone — the postcondition already holds
        } else if (remaining.isEmpty()) {
            // Deleted rather than written as an empty string.
            deleteSetting(device, shell, KEY_SERVICES) // nothing left: delete the setting
        } else {
            putSetting(device, shell, KEY_SERVICES, remaining.joinToString(":"))
        }
        // Only a snapshot of exactly false turns the switch off; true or null (unreadable) leaves
        // it on.
        if (remaining.isEmpty() && wasEnabled == false) putSetting(device, shell, KEY_ENABLED, "0")
        if (!servicesRemoved) {
            AppLogger.w(
                "A11yServiceController",
                "Couldn't turn $component off on $device; it may stay enabled",
            )
        }
        // Reflects only the list step; a failed master-switch write does not change the result.
        return servicesRemoved
    }

    /** Splits a `settings get` value on ':' into its non-blank entries; the framework's "null" for a
     *  missing setting counts as empty. */
    fun parseServiceList(raw: String?): List<String> =
        (raw ?: "").trim().takeIf { it != "null" }.orEmpty()
            .split(':').map { it.trim() }.filter { it.isNotEmpty() }

    /** `settings get [key]`, trimmed of the framework's trailing newline. */
    private fun getSetting(device: String, shell: AdbShell, key: String): Result<String> =
        runSettings(device, shell, "get", key).map { it.trim() }

    /** `settings put [key] [value]`; false (and logged) on failure. */
    private fun putSetting(device: String, shell: AdbShell, key: String, value: String): Boolean =
        runSettings(device, shell, "put", key, value)
            .onFailure { AppLogger.e("A11yServiceController", "settings put $key failed on $device", it) }
            .isSuccess

    private fun deleteSetting(device: String, shell: AdbShell, key: String): Boolean =
        runSettings(device, shell, "delete", key)
            .onFailure { AppLogger.e("A11yServiceController", "settings delete $key failed on $device", it) }
            .isSuccess

    /**
     * One `adb shell settings <sub> secure …` run, bounded by [commandTimeout]; a nonzero exit is a
     * failure. ALL settings access in this file goes through here.
     */
    private fun runSettings(device: String, shell: AdbShell, vararg subCommand: String): Result<String> =
        runCatching {
            // Puts "secure" after the subcommand, for example "settings put secure <key> <value>".
            val out = shell.runForOutput(device, commandTimeout, "shell", "settings", subCommand[0], SECURE, *subCommand.drop(1).toTypedArray())
            if (out.exitCode != 0) {
                throw IllegalStateException(
                    "settings ${subCommand[0]} exited ${out.exitCode}: ${out.stderr.ifBlank { out.stdout }.trim()}",
                )
            }
            out.stdout
        }

    // --- shutdown-hook restore ---

    private fun installShutdownHook() {
        if (shutdownHookInstalled) return
        // Set before registering, so a failed registration is never retried.
        shutdownHookInstalled = true
        runCatching {
            // addShutdownHook throws if the JVM is already shutting down; that failure is
            // swallowed.
            Runtime.getRuntime().addShutdownHook(Thread({ restoreAll() }, "Devtool-A11yRestore"))
        }
    }

    /** Turns off every component still held. A marker is deleted only on a verified restore;
     *  otherwise it stays for the next [initSnapshots]. */
    private fun restoreAll() {
        val remaining: Map<String, Held>
        synchronized(holds) {
            // Copied and cleared under the lock so that adb runs outside it, and a release racing
            // shutdown finds no hold and does not disable twice.
            remaining = holds.toMap()
            holds.clear()
        }
        for ((device, h) in remaining) {
            // Same verified delete as [release].
            if (disableService(device, h.component, h.wasEnabled, AdbShellRunner)) {
                snapshots?.deleteMarker(device)
            }
        }
    }

    private const val KEY_ENABLED = "accessibility_enabled"
    private const val KEY_SERVICES = "enabled_accessibility_services"
    private const val SECURE = "secure"

}
