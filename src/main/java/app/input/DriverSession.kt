package app.input

import ge.devtool.app.androiddriver.DevtoolAndroidDriverException
import ge.devtool.app.androiddriver.DevtoolAndroidHandshakeTimeoutException
import java.io.File
import java.net.URI
import java.util.concurrent.locks.ReentrantLock
import kotlin.concurrent.withLock
import kotlin.time.Duration.Companion.seconds
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.contentOrNull

/**
 * Per-device connection to the in-app SDK: the port forward, the driver client and the
 * launch state machine around it.
 *
 * Lifecycle:
 *   IDLE ──connect()──► LAUNCHING ──► AWAITING_READY ──► READY
 *   any failure moves to FAILED; [disconnect] and [close] return to IDLE.
 *
 * Threading: [lock] guards the state machine. [disconnect] closes the client only; [close]
 * also removes the forward and reverts the animation and accessibility overrides.
 */
class DriverSession(
    private val deviceId: String,
    private val cacheDir: File,
    private val config: AdbShell = AdbShellRunner,
    val port: Int = 7755,
    private val devicePort: Int = 7755,
    private val sleeper: (Long) -> Unit = { millis -> Thread.sleep(millis) },
    private val appPackage: String? = null,
    private val connectionFactory: (URI, (Long) -> Unit) -> DeviceSource = { uri, onLatency ->
        DeviceSource(uri, onLatency = onLatency)
    },
) : SdkSession, AutoCloseable {

    // The same lock is handed to the handshake, so both coordinate on one monitor. It is
    // reentrant, so code already holding it inside connectLocked can take it again.
    private val lock = ReentrantLock()

    // Host-side port forward and process queries for [deviceId].
    private val deviceBridge = PortForward(deviceId, config, port)

    // Connection state mutated under [lock]. `client` is the live driver WebSocket; `animationOverridden`
    // tracks whether [prepareHost] began the animation override so [close] knows whether to end it.
    @Volatile private var client: DeviceSource? = null
    @Volatile private var animationOverridden: Boolean = false
    // Set only after the accessibility service is acquired, so close releases exactly what this
    // session acquired.
    @Volatile private var accessibilityEnabled: Boolean = false
    // Phase durations from the last successful handshake. They are replaced whole, never mutated,
    // and read lazily by the heartbeat tracker.
    @Volatile private var timings: Map<String, Long> = emptyMap()
    // Set by close(); a later connect fails instead of creating a fresh client.
    @Volatile private var closed: Boolean = false

    // The pid sources are lambdas, so they are queried each time the log needs them. A null local
    // port is dropped from the list.
    private val logger = DiagnosticsLog.create(
        deviceId, config,
        appPackage, { appPackage?.let { deviceBridge.findPids(it) ?: error("pidof $it failed") } ?: emptySet() },
        { listOfNotNull(devicePort, deviceBridge.forwardedPort) },
    )

    override val sessionName: String? get() = appPackage

    override val report: SdkConnectionReport? get() = logger.currentReport

    /** Launch state of this session. */
    private val mutableState = MutableStateFlow(LaunchState.IDLE)
    val stateFlow: StateFlow<LaunchState> = mutableState.asStateFlow()

    val launchState: LaunchState get() = mutableState.value

    /** SDK version reported in the last status response, or null if disconnected. */
    private val mutableVersion = MutableStateFlow<String?>(null)
    val versionFlow: StateFlow<String?> = mutableVersion.asStateFlow()

    val version: String? get() = mutableVersion.value

    /** SDK compatibility info derived from the version. Null when disconnected. */
    private val mutableCompat = MutableStateFlow<StaleInAppSdkInfo?>(null)
    val compatFlow: StateFlow<StaleInAppSdkInfo?> = mutableCompat.asStateFlow()

    /** Per-session heartbeat stats. */
    private val heartbeat = LatencyTracker { timings }
    val heartbeatFlow: StateFlow<LatencyStats?> = heartbeat.state

    /** Backend reported in the status response. Null when disconnected. */
    private val mutableBackend = MutableStateFlow<String?>(null)
    val backendFlow: StateFlow<String?> = mutableBackend.asStateFlow()

    val backend: String? get() = mutableBackend.value

    /** Listening-port reader scoped to [appPackage], when there is one. */
    private val listeningPorts = appPackage?.let { ListeningPorts(deviceId, config, it) }

    // Handshake, squat checks and port following for the SDK connection.
    private val handshake = SdkForwarder(
        probe = deviceBridge, hostPort = port, devicePort = devicePort, identity = appPackage,
        lock = lock, sdkSupplier = { client }, forwardRegistry = logger.state,
        preferredPorts = { listeningPorts?.listListeningPorts(ONE_SECOND) },
        logger = { logger.markPending(it) },
    )
    // Connection guard for the app flow; may be null.
    private val watchdog: SdkConnectionGuard? = SdkConnectionGuard.create(
        appPackage, deviceId, config, handshake, logger,
        enabled = { mutableState.value == LaunchState.READY },
    )

    // Probes the SDK's liveness after a failed step; may be null.
    private val sessionOpener: SessionOpener? = SessionOpener.create(
        appPackage, deviceId, config, port, handshake, logger,
    )

    val forwardedPort: Int? get() = handshake.port

    /**
     * Connect the driver end-to-end: forward the port, launch, await readiness. Returns the
     * current client right away when already READY. A failure moves to FAILED and is marked
     * pending in the diagnostics log.
     */
    fun connect(): DeviceSource {
        try {
            return connectLocked(true)
        } finally {
            // Flushing in finally also publishes the "attach failed" mark when the connect throws.
            logger.flushPending()
        }
    }

    /** Waits up to [timeoutMs] for a connection, retrying the connect without marking failures pending. */
    fun awaitConnection(timeoutMs: Long = 15000L, onProgress: (String) -> Unit = {}): DeviceSource =
        SdkAttachRetry({ connectAndFlush(false) }, deviceBridge, appPackage, logger, 2500L).attach(timeoutMs, onProgress)

    fun isHealthy(hostPort: Int): Boolean = handshake.tryRepoint(hostPort)

    /** Status request through the handshake, bounded by [timeoutMs]; pending diagnostics are flushed afterwards. */
    fun requestStatus(timeoutMs: Long = 2000): ForwardResult {
        try {
            return handshake.recreate(timeoutMs)
        } finally {
            logger.flushPending()
        }
    }

    /**
     * Soft teardown: close the client and move to [LaunchState.IDLE]. The port forward and the
     * overrides stay in place until [close].
     */
    fun disconnect() {
        lock.withLock {
            // A close that throws must not stop the client and state from being cleared. closed
            // stays false, so a later connect can build a fresh client.
            runCatching { client?.close() }
            client = null
            mutableState.value = LaunchState.IDLE
            mutableVersion.value = null
            mutableBackend.value = null
            mutableCompat.value = null
        }
    }

    /**
     * [SdkSession] callback: delegates to [SdkForwarder.refollow], then flushes pending
     * diagnostics.
     */
    override fun onConnectionChanged(connected: Boolean): Boolean {
        try {
            return handshake.refollow(connected)
        } finally {
            logger.flushPending()
        }
    }

    /** Visibility change: forwarded to the diagnostics log, the handshake and the guard. */
    override fun onVisibilityChanged(visible: Boolean) {
        logger.onReattachResult(visible)
        handshake.recordPortIfSet(visible)
        watchdog?.resume(visible)
    }

    /** Suspends the connection guard. */
    override fun onStart() { watchdog?.suspend() }

    override fun onEvent(event: Refreshable) {
        logger.peers.addListener(event)
    }

    /** The liveness verdict from [sessionOpener]; null when there is no opener. */
    override fun probeLiveness(request: SessionRequest): SdkLivenessVerdict? = sessionOpener?.probeLiveness(request)

    /** Whether [appPackage]'s process is running; true when unknown or there is no package. */
    override val isSupported: Boolean get() {
        if (appPackage != null) {
            // A null result means unknown and falls through to true.
            val result = deviceBridge.isProcessRunning(appPackage)
            if (result != null) return result
        }

        return true
    }

    fun logLines(): List<String> = logger.state.lines()

    fun addLogLine(s: String) { logger.state.addLine(s) }

    /** Removes the port forward, waiting at most two seconds for adb. */
    fun removeForward() {
        deviceBridge.removeForward(2.seconds)
    }

    /**
     * Close the driver and release host-side resources (port-forward, animations override,
     * accessibility service). After [close] the session is back in `IDLE` and [connect] fails.
     */
    override fun close() {
        lock.withLock {
            // This is set under the lock, so a connect that was waiting on the lock sees it and
            // throws instead of reconnecting.
            closed = true
            // The forward is removed only when a local port is known.
            deviceBridge.forwardedPort?.let { _ ->
                deviceBridge.removeForward()
            }
            runCatching { client?.close() }
            client = null
            // The animation override is ended only when this session began it.
            if (animationOverridden) {
                AnimationScaleManager.endOverride(deviceId, config)
                animationOverridden = false
            }
            if (accessibilityEnabled) {
                AccessibilityServiceController.release(deviceId, config)
                accessibilityEnabled = false
            }
            // Every published flow is reset so observers see a disconnected session.
            mutableState.value = LaunchState.IDLE
            mutableVersion.value = null
            mutableBackend.value = null
            mutableCompat.value = null
            heartbeat.reset()
        }
    }

    // ── Launch coordination ──────────────────────────────────────────────

    /** Connects, marking a failure pending only when [reportFailure] is set, then flushes pending diagnostics. */
    private fun connectAndFlush(reportFailure: Boolean): DeviceSource {
        try {
            return connectLocked(reportFailure)
        } finally {
            logger.flushPending()
        }
    }

    private fun connectLocked(reportFailure: Boolean): DeviceSource {
        lock.withLock {
            if (closed) throw DevtoolAndroidDriverException("The in-app SDK connection to $deviceId was closed")
            // Fast path: already ready.
            client?.takeIf { launchState == LaunchState.READY }?.let { return it }

            // Timings are per attempt and are published to timings only when the handshake reaches
            // READY.
            var phaseTimings = mutableMapOf<String, Long>()
            try {
                cacheDir.mkdirs()
                prepareHost()

                mutableState.value = LaunchState.LAUNCHING
                val t0 = System.nanoTime()
                run {
                    // The forwarded port is read before forwarding, so onPortForwarded receives
                    // the pre-forward value.
                    val previousPort = deviceBridge.forwardedPort
                    deviceBridge.forward(devicePort)
                    logger.onPortForwarded(previousPort, devicePort)
                }
                // Nanoseconds to milliseconds. For example, 1_500_000_000 ns is 1500 ms.
                phaseTimings["launchMs"] = (System.nanoTime() - t0) / 1_000_000

                mutableState.value = LaunchState.AWAITING_READY
                // An existing client from an earlier attempt is reused rather than opening a
                // second connection.
                val connection = this.client ?: createClient().also { client = it }
                return awaitReady(connection, phaseTimings)
            } catch (error: Throwable) {
                mutableState.value = LaunchState.FAILED
                // Log the failure; a user-initiated attach also marks it pending.
                logger.state.note(error.message)
                if (reportFailure) logger.markPending("attach failed")
                throw error
            }
        }
    }

    private fun prepareHost() {
        AnimationScaleManager.initSnapshotDir(cacheDir)
        // The animationOverridden flag makes repeated connects begin the override only once.
        if (AnimationScaleManager.enabled && !animationOverridden) {
            AnimationScaleManager.beginOverride(deviceId, config)
            animationOverridden = true
        }
    }

    /** Enables the app's accessibility service once, when the status names one and the API level allows it. */
    private fun enableAccessibility(status: JsonObject?) {
        if (accessibilityEnabled) return
        val service = status?.readString("a11yService") ?: return
        // The service name must contain a '/' separator to be used.
        if ('/' !in service) return
        // A missing or non-numeric apiLevel is passed as null.
        if (!AccessibilityServiceController.isApi34OrLater(status.readString("apiLevel")?.toIntOrNull())) return
        AccessibilityServiceController.initSnapshots(cacheDir)
        AccessibilityServiceController.acquire(deviceId, service, config)
        accessibilityEnabled = true
    }

    private fun createClient(): DeviceSource {
        // Each request latency from the client feeds the latency tracker.
        val created = connectionFactory(URI("ws://localhost:$port")) { elapsedMs -> heartbeat.recordSample(elapsedMs) }
        watchdog?.attach(created)
        return created
    }

    private fun awaitReady(connection: DeviceSource, phaseTimings: MutableMap<String, Long>): DeviceSource {
        val t1 = System.nanoTime()
        // The squatter check is reset once, before the first status request.
        handshake.resetSquatterCheck()
        var attempts = 0
        while (attempts < MAX_ATTEMPTS) {
            val status = try {
                connection.fetchStatus() as? JsonObject
            } catch (error: DevtoolAndroidHandshakeTimeoutException) {
                // On a handshake timeout with the port not confirmed free, the connection fails at
                // once. The first attempt without a package is the exception and is retried.
                if (!handshake.verifyAgainstSilentSquatter(connection)) {
                    if (appPackage != null || attempts != 0) failConnection()
                }
                attempts++
                continue
            } catch (error: Exception) {
                // Other errors are retried after a 500 ms pause unless the handshake can follow
                // the connection. No pause follows the last attempt.
                if (!handshake.verifyFollowed(connection)) {
                    if (attempts < MAX_ATTEMPTS - 1) sleeper(RPC_INTERVAL_MS)
                }
                attempts++
                continue
            }
            // Version and backend are published before the identity check, so they reflect even a
            // response that is then retried.
            updateDeviceInfo(status)
            val packageName = status?.readString("packageName")
            // A true result means the response came from the wrong app. This consumes an attempt
            // and retries.
            if (handshake.checkIdentity(connection, packageName)) { attempts++; continue }

            // SDK version incompatibility short-circuits the handshake (see [incompatibilityMessage]).
            incompatibilityMessage(mutableBackend.value, mutableVersion.value, appPackage)?.let { throw DevtoolAndroidDriverException(it) }

            // Accessibility is enabled only after the version check has passed.
            enableAccessibility(status)
            phaseTimings["awaitReadyMs"] = (System.nanoTime() - t1) / 1_000_000
            // A read-only copy is published, so the local map is never shared.
            this@DriverSession.timings = phaseTimings.toMap()
            mutableState.value = LaunchState.READY
            handshake.recordPort()
            return connection
        }
        // All attempts were used without a usable status.
        failConnection()
    }

    private fun failConnection(): Nothing {
        mutableState.value = LaunchState.FAILED
        // With no local port known, the fallback value is reported as the observed port.
        val observedPort = deviceBridge.forwardedPort ?: devicePort
        throw DevtoolAndroidDriverException(
            noResponseMessage(port, observedPort, appPackage, deviceBridge.packagesListeningOn(observedPort)),
        )
    }

    private fun updateDeviceInfo(status: JsonObject?) {
        logger.applyUpdate(status)
        mutableVersion.value = status?.readString("version")
        mutableBackend.value = status?.readString("backend")
        mutableCompat.value = parseInstalledSdk(mutableBackend.value, mutableVersion.value, "1.0.3")
    }

    /** Read a JSON string field, or null when absent/non-string. */
    private fun JsonObject.readString(key: String): String? = (this[key] as? JsonPrimitive)?.contentOrNull

    companion object {
        /**
         * Worst case there are 5 status requests with at most 4 × 500 ms = 2 s of pauses between
         * them.
         */
        private const val MAX_ATTEMPTS = 5
        private const val RPC_INTERVAL_MS = 500L

        private val ONE_SECOND = 1.seconds

        /** Returns the cached driver session for [deviceId] backed by [cacheDir]. */
        fun getOrCreate(deviceId: String, cacheDir: File): DriverSession =
            SdkManagerCache.getOrCreate(deviceId, cacheDir)

        fun getOrCreatePorted(
            deviceId: String,
            packageName: String,
            cacheDir: File,
            config: AdbShell = AdbShellRunner,
        ): DriverSession = SdkManagerCache.getOrCreatePorted(deviceId, packageName, cacheDir, config)

        fun release(deviceId: String, packageName: String) {
            SdkManagerCache.release(deviceId, packageName)
        }

        /** Look up a live session for [deviceId] without creating one. */
        fun find(deviceId: String, packageName: String?): DriverSession? =
            SdkManagerCache.find(deviceId, packageName)
    }
}
