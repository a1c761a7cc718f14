/*
 * Keeps a port map and its owners file on a device in sync through the device shell, guarded by a
 * DirLock. withLock builds the lock and stores it in activeLock for the duration of the block, so
 * readPortMap and writePortMap can embed the lock's shell commands; both throw if called outside
 * that block. A write pushes both JSON files to token-named temp files and moves them into place
 * only if the lock's owner check passes. scanPorts needs no lock and reads the package list and
 * socket tables to report listeners on candidate ports.
 */
package app.input

import java.io.File
import kotlin.time.Duration.Companion.seconds

class PortMapStore(
    private val deviceSerial: String,
    private val shell: AdbShell,
    private val remotePortMapPath: String,
    private val lockTokenPrefix: String,
    private val sleeper: (Long) -> Unit = { millis -> Thread.sleep(millis) },
    private val clock: () -> Long = { System.currentTimeMillis() },
    private val lockTimeoutMs: Long = 45_000L
) {
    // With a path such as "ports.json" this becomes "ports.owners.json"; without a ".json" suffix
    // the suffix is appended to the whole path.
    private val remoteOwnersPath: String =
        remotePortMapPath.removeSuffix(".json") + ".owners.json"
    // Derived the same way, so "ports.json" locks on "ports.lock".
    private val remoteLockPath: String =
        remotePortMapPath.removeSuffix(".json") + ".lock"
    // Non-null only while a withLock block runs.
    private var activeLock: DirLock? = null

    fun <T> withLock(block: () -> T): T {
        // A new lock is built on each call, and its commands run through runShell on this same
        // device.
        val lock = DirLock(remoteLockPath, lockTokenPrefix, this::runShell, sleeper, clock, lockTimeoutMs)
        activeLock = lock
        try {
            return lock.withLock(block)
        } finally {
            // Cleared even when the block throws, so later reads and writes fail requireLock
            // instead of reusing a finished lock.
            activeLock = null
        }
    }

    private fun requireLock(): DirLock =
        activeLock ?: throw IllegalStateException("port map used outside its lock")

    fun readPortMap(): SdkPortMap {
        // Fetches both files in one shell call. A missing file prints nothing because of
        // 2>/dev/null, and the bare echo puts the marker on its own line even when the map has no
        // trailing newline.
        val raw = runShell(
            "${requireLock().touchIfOwnedCommand}; " +
                "cat $remotePortMapPath 2>/dev/null; " +
                "echo; echo @@devtool-owners@@; " +
                "cat $remoteOwnersPath 2>/dev/null"
        )
        // If the marker is absent, the whole output is taken as the map and the owners text is
        // empty.
        return SdkPortMap.parse(raw.substringBefore(OWNERS_SECTION), raw.substringAfter(OWNERS_SECTION, ""))
    }

    fun writePortMap(portMap: SdkPortMap) {
        val lock = requireLock()
        // The lock token in the temp names keeps different lock holders from clobbering each
        // other's temp files.
        val tmpPort = "$remotePortMapPath.${lock.token}.tmp"
        val tmpOwners = "$remoteOwnersPath.${lock.token}.tmp"
        pushFile(portMap.portsJson(), tmpPort)
        pushFile(portMap.ownersJson(), tmpOwners)
        // Ownership is checked on the device right before the moves. If the check fails, the temp
        // files are removed and the real files are left untouched.
        val result = runShell(
            "if ${lock.checkOwnerCommand}; then " +
                "chmod 644 $tmpPort $tmpOwners && mv $tmpPort $remotePortMapPath && mv $tmpOwners $remoteOwnersPath && echo devtool-written; " +
                "else rm -f $tmpPort $tmpOwners; echo lock lost; fi"
        )
        // The && chain prints the marker only when chmod and both mv steps succeed, so any failure
        // or lost lock ends up here.
        if (!result.trim().endsWith("devtool-written")) {
            throw IllegalStateException("port map write on $deviceSerial failed: ${result.trim()}")
        }
    }

    private fun pushFile(content: String, remotePath: String) {
        // The local copy is deleted even if the push throws.
        val file = File.createTempFile("devscenario-sdk-ports", ".json")
        try {
            file.writeText(content)
            shell.runWithTimeout(deviceSerial, DEFAULT_TIMEOUT, "push", file.absolutePath, remotePath)
        } finally {
            file.delete()
        }
    }

    /** Scans the device for listening ports in [candidates] held by uids other than [packageName]'s. */
    fun scanPorts(packageName: String, candidates: IntRange): DevicePortFacts {
        requirePackageName(packageName)
        // Each line is expected to look like "package:com.example uid:10123".
        val packages = runShell("cmd package list packages -U --user current")
        val installedPackages = parsePackageNames(packages)
        // An empty set means no line parsed, so the output is treated as an error rather than as
        // "nothing installed".
        if (installedPackages.isEmpty()) {
            throw IllegalStateException(
                "package list unreadable on $deviceSerial: ${packages.trim().take(200)}"
            )
        }
        val uid = ListeningPorts.findUid(packages, packageName)
        val procTcp = runShell("cat /proc/net/tcp6 /proc/net/tcp")
        // Both tables begin with a header containing "local_address", so its absence means neither
        // file was read.
        check(procTcp.contains("local_address")) {
            "socket tables unreadable on $deviceSerial: ${procTcp.trim().take(200)}"
        }
        val listeningByPort = parseListeningPorts(procTcp)
        // A null uid matches no owner, so every listener belongs to another process.
        val candidateListeners = listeningByPort
            .filter { (port, owners) -> port in candidates && owners.any { it != uid } }
            .keys
        // Without a known uid there are no own listeners.
        val listenerPorts = uid?.let { ListeningPorts.parseListeningPorts(procTcp, it) }.orEmpty()

        // The port file is only read when the package's uid has listeners; a failed run-as yields null.
        val boundPort = if (listenerPorts.isEmpty()) {
            null
        } else {
            parsePort(shellOrNull("run-as $packageName cat files/devscenario-sdk-port"))
        }

        return DevicePortFacts(
            heldByOthers = candidateListeners,
            ownListening = listenerPorts,
            ownBound = boundPort,
            installed = installedPackages,
        )
    }

    private fun runShell(command: String): String =
        shell.runWithTimeout(deviceSerial, DEFAULT_TIMEOUT, "shell", command)

    private fun shellOrNull(command: String): String? =
        runCatching { runShell(command) }.getOrNull()

    companion object {
        private val DEFAULT_TIMEOUT = 5.seconds
        private const val OWNERS_SECTION = "@@devtool-owners@@"

        private val packageLineRegex = Regex("""package:(\S+)\s+uid:\d+""")

        // Restricting the name to these characters also keeps it plain text when it is spliced
        // into the run-as command.
        private val packageNameRegex = Regex("^[A-Za-z0-9._]+$")

        fun requirePackageName(packageName: String) {
            require(packageName.matches(packageNameRegex)) {
                "not a package name: '$packageName'"
            }
        }

        fun parsePackageNames(output: String): Set<String> =
            output.lineSequence().mapNotNull { parsePackageLine(it) }.toSet()

        private fun parsePackageLine(line: String): String? =
            packageLineRegex.matchEntire(line.trim())?.groupValues?.get(1)

        private val whitespaceRegex = Regex("""\s+""")

        /** Maps each listening port (state 0A) to the uids in column 7 of its /proc/net/tcp rows. */
        fun parseListeningPorts(procTcp: String): Map<Int, Set<String>> =
            procTcp.lineSequence()
                .map(::splitProcLine)
                .filter(::isListeningRow)
                .mapNotNull(::parseProcRow)
                .groupBy({ (port, _) -> port }, { (_, uid) -> uid })
                .mapValues { (_, uids) -> uids.toSet() }

        private fun splitProcLine(line: String): List<String> =
            line.trim().split(whitespaceRegex)

        // Columns are sl, local_address, rem_address, st, …, uid at index 7, and 0A is the TCP
        // listen state. The header row has "st" at index 3, so it is dropped here.
        private fun isListeningRow(columns: List<String>): Boolean =
            columns.size > 7 && columns[3] == "0A"

        private fun parseProcRow(columns: List<String>): Pair<Int, String>? {
            // "0100007F:1F90" gives hex 1F90 = 8080. IPv6 addresses also end in ":port", and
            // non-hex text yields null, which drops the row.
            val port = columns[1].substringAfterLast(':').toIntOrNull(16)
            return if (port != null) port to columns[7] else null
        }
    }
}
