package app.input

import ge.devtool.app.storage.AppLogger
import java.net.URI

/**
 * Collects the in-app SDK facts of one device over adb: the SDK's port
 * files, the device's listening sockets, whether the app is installed and
 * running, and the standing forwards. It then probes candidate ports through
 * a temporary `adb forward` for the SDK's status reply.
 *
 * Every probe is bounded by the scan deadline. Ports left when time runs out
 * are reported as skipped.
 */
internal class AdbPortScanner(
    private val adb: AdbShell = AdbShellRunner,
    private val socketFactory: (URI) -> DeviceSource =
        { uri -> DeviceSource(uri, SCAN_SESSION_TIMEOUT_MS) },
    private val clock: () -> Long = { System.nanoTime() / 1_000_000 },
) {
    /**
     * Reads the facts of [serial] for [appId] and probes the ports the SDK
     * may listen on. With [dumpOnMatch], the port that answers for [appId]
     * also gets a hierarchy dump over the same connection.
     */
    fun scanDevice(
        serial: String,
        appId: String,
        instrumentationSelected: Boolean,
        runForwardPort: Int?,
        dumpOnMatch: Boolean,
        runForwardHostPort: Int?,
    ): InAppSdkFacts {
        // A missing port file, or an empty reply, leaves assignedPort null.
        val portJson = shell(serial, "cat", PORT_FILE)
        // The port file is keyed by package name, so only the entry for appId is read.
        val assignedPort = portJson?.let { AdbOutputParser.parseIntField(it, appId) }
        // run-as reads this relative path inside the app's own data directory.
        val boundPort = parsePort(shell(serial, "run-as", appId, "cat", APP_PORT_FILE))
        // /proc/net lists the device's listening sockets; an empty set counts
        // as unknown
        val listeningPorts = shell(serial, "cat", "/proc/net/tcp6", "/proc/net/tcp")
            ?.let { listListeningPorts(it) }
            ?.takeIf { it.isNotEmpty() }
        // `pm path` prints `package:` lines only for an installed app
        val installed = shell(serial, "pm", "path", appId)?.contains("package:") ?: false
        // Only all-digit tokens are kept, so stray or error text never becomes a pid. No output
        // gives an empty list.
        val pids = (shell(serial, "pidof", appId) ?: "").trim().split(Regex("\\s+"))
            .filter { it.isNotEmpty() && it.all(Char::isDigit) }
        // null = adb forward --list failed
        val forwardRules = runCatching { AdbOutputParser.findForwardRules(adb.run(serial, "forward", "--list"), serial) }.getOrNull()
        val info = InAppSdkFacts(
            serial,
            appId,
            true,
            instrumentationSelected,
            installed,
            pids,
            assignedPort,
            boundPort,
            runForwardPort,
            runForwardHostPort,
            forwardRules,
            listeningPorts,
        )
        return probePorts(info, dumpOnMatch)
    }

    /** Probes the ranked candidate ports until one answers for the app, and
     *  records every probe plus the dump of the answering port. */
    private fun probePorts(info: InAppSdkFacts, dumpOnMatch: Boolean): InAppSdkFacts {
        // Half-open range: 7755 through 7784, 30 ports.
        val sdkPorts = DEFAULT_SDK_PORT until SDK_PORT_END
        // the ports the device reported first, then whatever listens in the
        // SDK's port range, lowest first; at most SCAN_ACCEPT_ATTEMPTS probes
        val listening = info.listeningPorts
        // distinct keeps the first occurrence, so known ports go ahead of range ports. Known ports
        // are not checked against the range. Example: bound 7760, none assigned, listening {7755,
        // 7760, 7770, 9000} gives [7760, 7755, 7770].
        val ranked = (listOfNotNull(info.boundPort, info.assignedPort, DEFAULT_SDK_PORT) +
            (listening ?: emptySet()).filter { it in sdkPorts }.sorted()).distinct()
            .take(SCAN_ACCEPT_ATTEMPTS)
        // The window starts when probing starts, not when the facts are read.
        val deadline = clock() + SESSION_WAIT_WINDOW_MS
        val probes = mutableListOf<InAppSdkPortProbe>()
        var dump: Result<Int>? = null
        for (port in ranked) {
            val (probe, portDump) = when {
                // A port is only probed without a listening check when the listening set is
                // unknown.
                listening != null && port !in listening ->
                    InAppSdkPortProbe(port, reply = null, error = "nothing listens") to null
                // The deadline is checked only between probes, so a probe that has started runs to
                // its own timeout.
                clock() >= deadline -> InAppSdkPortProbe(port, reply = null, error = "skipped: the check ran out of time") to null
                else -> probeForwardedPort(info.serial, port, info.appId, dumpOnMatch)
            }
            probes += probe
            // A dump is only taken for a matching reply, and that breaks the loop, so the kept
            // dump belongs to the matching port.
            dump = portDump
            if (probe.reply?.packageName == info.appId) break
        }
        return info.copy(probes = probes, dumpNodes = dump?.getOrNull(), dumpError = dump?.exceptionOrNull()?.describe())
    }

    /** One probe connection through a temporary forward, which is removed
     *  again whatever the outcome. The dump, when asked for and the reply
     *  names [expectedApp], rides the same connection. */
    private fun probeForwardedPort(
        serial: String, devicePort: Int, expectedApp: String, dumpOnMatch: Boolean,
    ): Pair<InAppSdkPortProbe, Result<Int>?> {
        // tcp:0 lets adb pick a free host port, which it prints.
        val port = runCatching { adb.run(serial, "forward", "tcp:0", "tcp:$devicePort").trim().toInt() }
            .getOrElse { return InAppSdkPortProbe(devicePort, reply = null, error = "adb forward failed: ${it.describe()}") to null }
        try {
            return socketFactory(URI("ws://localhost:$port")).use { client ->
                runCatching { AdbOutputParser.parseStatusReply(client.fetchStatus()) }
                    .fold(
                        onSuccess = { reply ->
                            val dump = if (dumpOnMatch && reply?.packageName == expectedApp) {
                                // A failed dump is kept as a failed Result, so the probe itself
                                // still counts as answered.
                                runCatching { client.dumpHierarchy().nodeCount }
                            } else {
                                null
                            }
                            InAppSdkPortProbe(devicePort, reply, error = if (reply == null) "no status reply" else null) to dump
                        },
                        onFailure = { InAppSdkPortProbe(devicePort, reply = null, error = it.describe()) to null },
                    )
            }
        } finally {
            // Wrapped so a failed removal does not replace the probe's result or exception.
            runCatching { adb.run(serial, "forward", "--remove", "tcp:$port") }
        }
    }

    // shell failures are device states to report, not exceptions to crash
    // the scan
    private fun shell(serial: String, vararg args: String): String? = runCatching {
        adb.run(serial, "shell", *args)
    }.onFailure { AppLogger.d("InAppSdkFacts", "shell ${args.firstOrNull()} on $serial failed", it) }.getOrNull()

    // An empty message gives an empty description, not the class name.
    private fun Throwable.describe() = message?.lineSequence()?.firstOrNull() ?: this::class.java.simpleName

    companion object {
        private const val PORT_FILE = "/data/local/tmp/devscenario-sdk-ports.json"
        private const val APP_PORT_FILE = "files/devscenario-sdk-port"
        /**
         * Per-connection timeout of the default socket factory.
         */
        private const val SCAN_SESSION_TIMEOUT_MS = 5_000L
        private const val SESSION_WAIT_WINDOW_MS = 20_000L
        /**
         * Upper bound on probes per scan, known ports included.
         */
        private const val SCAN_ACCEPT_ATTEMPTS = 8
        private const val DEFAULT_SDK_PORT = 7755
        private const val SDK_PORT_END = 7785
    }
}
