/*
 * Acts as the driver's ProbeListener for one expected package. onEvent checks the identity each
 * frame declares and throws to reject an SDK it cannot accept. onFailure decides whether a failed
 * connect should be retried: first by re-creating a dropped forward, then by moving the forward to
 * another listening port of the package. All port lookups and forward changes go through the
 * PortSource seam, which create wires to an SdkForwarder and a ListeningPorts reader. Attempt
 * count, last-attempt time and verdict, and last forward re-creation time are shared across
 * threads, and retries are serialized under one lock. attach or reset starts a fresh budget;
 * suspend and resume gate both callbacks.
 */
package app.input

import ge.devtool.app.androiddriver.DevtoolAndroidDriverException
import ge.devtool.app.androiddriver.internal.SdkForeignIdentityException
import ge.devtool.app.androiddriver.internal.SdkUnverifiedIdentityException
import ge.devtool.app.storage.AppLogger
import java.util.concurrent.atomic.AtomicInteger
import java.util.concurrent.atomic.AtomicLong
import kotlin.time.Duration.Companion.seconds
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.contentOrNull

/**
 * Watches the connection to [expectedPackage]'s in-app SDK: rejects frames from a foreign or unverified
 * SDK, and on a failed connect re-creates a dropped adb forward or re-follows the app to another of its
 * listening ports. Gated on [enabled] and on [suspend].
 */
internal class SdkConnectionGuard(
    private val expectedPackage: String,
    private val ports: PortSource,
    private val diagnostics: DiagnosticsLog,
    private val enabled: () -> Boolean,
    private val maxAttempts: Int = 5,
    private val retryIntervalMs: Long = 2_000,
    private val clock: () -> Long = System::nanoTime,
) : ProbeListener {

    /** Where the forward points and which ports the expected app listens on. */
    interface PortSource {
        /** The port the forward currently reaches, or null. */
        fun currentPort(): Int?

        /** Listening ports of the expected app, or null when unreadable. */
        fun listeningPorts(): List<Int>?

        /** Re-point the forward at [port] within [budgetMs]; true when it took. */
        fun tryPort(port: Int, budgetMs: Long): Boolean

        /** The driver just heard [packageName] (null when unknown) answer on [port]. */
        fun onPortChanged(port: Int?, packageName: String?) {}

        /** True when adb had dropped the forward and it was re-created; false when it still stands. */
        fun onForwardExpired(budgetMs: Long): Boolean = false
    }

    /**
     * Serializes tryReconnect so that two failing connects never re-follow at once. The later one
     * instead reuses the earlier one's verdict through lastConnectNanos.
     */
    private val lock = Any()
    /**
     * Re-follow attempts since the last reset. It is incremented before probing, so a re-follow
     * that finds nothing still uses up budget.
     */
    private val attempts = AtomicInteger()
    // Nanoseconds on [clock]: when the last reconnect attempt finished.
    private val lastConnectNanos = AtomicLong(Long.MIN_VALUE)
    // Whether the last reconnect attempt restored the connection. Written under [lock].
    @Volatile private var lastReconnectOk = false
    // Nanoseconds on [clock]: when a forward re-creation was last tried; paced apart from [lastConnectNanos].
    private var lastForwardNanos = Long.MIN_VALUE

    /** Until when reconnects are suspended, in nanoseconds on [clock]. */
    private val suspendedUntil = AtomicLong(Long.MIN_VALUE)

    /** Arm a driver for a (re)attach. */
    fun attach(driver: DeviceSource) {
        // Reset happens before the listener is installed, so the first callback from the new
        // driver already sees a cleared budget.
        reset()
        driver.setListener(this)
    }

    /** A (re)attach is a fresh process: its failures are not a runaway on the last one. */
    fun reset() {
        // Only the budget and the last-attempt time are cleared. lastReconnectOk and
        // lastForwardNanos keep their values, so forward re-creation stays paced across an attach.
        attempts.set(0)
        // With MIN_VALUE here, the next failure is never treated as already answered by an earlier
        // attempt.
        lastConnectNanos.set(Long.MIN_VALUE)
    }

    /** Suspends reconnects until [resume], for at most [SUSPEND_CEILING_MS]. */
    fun suspend() {
        // Example: with clock() at 5,000,000,000 ns, suspendedUntil becomes 35,000,000,000. From
        // then on canConnect turns true again even if resume never comes.
        suspendedUntil.set(clock() + SUSPEND_CEILING_MS * 1_000_000L)
    }

    /** Lifts [suspend]; [process] also re-arms the retry budget. */
    fun resume(process: Boolean) {
        suspendedUntil.set(Long.MIN_VALUE)
        if (process) reset()
    }

    /**
     * Both callbacks consult this; when it is false, frames go unchecked and failures are not
     * retried.
     */
    private fun canConnect(): Boolean {
        val until = suspendedUntil.get()
        // Uses subtraction rather than a plain comparison so that it stays correct if nanoTime
        // wraps. MIN_VALUE means not suspended.
        return enabled() && (until == Long.MIN_VALUE || clock() - until >= 0)
    }

    /**
     * Checks the identity a frame declares against [expectedPackage]; throws when another or an
     * unverifiable SDK answers. [dataProvider] is parsed only when [identity] is null.
     */
    override fun onEvent(identity: SdkIdentity?, dataProvider: () -> JsonElement) {
        // While gated off, no identity is resolved and nothing is reported to the forwarder.
        if (!canConnect()) return
        // A provider that fails to parse at all is no identity, not a torn-down read loop.
        val id = identity ?: try {
            SdkIdentity.fromJson(dataProvider())
        } catch (_: DevtoolAndroidDriverException) {
            null
        }
        val foundPackage = id?.packageName
        // Fold the identity in first, even when about to throw.
        diagnostics.peers.resolve(id)
        val port = ports.currentPort()
        // ...and tell the forwarder who now answers there (see [PortSource.onPortChanged]).
        ports.onPortChanged(port, foundPackage)
        // An identity that names our package matches whatever process rebound the port.
        if (foundPackage == expectedPackage) return
        // No identity: accept it only while our package still listens on this exact port.
        if (foundPackage == null && port != null) {
            // Unreadable listening ports count as an empty list, so an unidentified frame is then
            // rejected.
            val holdsThePort = (ports.listeningPorts() ?: emptyList()).contains(port)
            if (holdsThePort) return
        }
        // The mismatch is recorded before either throw, so diagnostics see it even though the
        // exception ends the frame.
        diagnostics.state.noteMismatch(foundPackage, port)
        // Example: with expected package P, port 8080 and a frame naming Q, the message reads
        // "Expected P's in-app SDK on device port 8080 but Q answered". If the port is unknown, it
        // shows "?".
        val reason = "Expected $expectedPackage's in-app SDK on device port ${port ?: "?"} but"
        if (foundPackage == null) {
            throw SdkUnverifiedIdentityException("$reason the port isn't $expectedPackage's")
        }
        throw SdkForeignIdentityException("$reason $foundPackage answered")
    }

    override fun onStateChanged(connected: Boolean) {
        diagnostics.buffer.onStateChanged(connected)
    }

    /**
     * A connect failed: re-create a dropped forward or re-follow the app to another of its listening
     * ports. Returns whether the caller should retry.
     */
    override fun onFailure(
        error: Exception,
        connectStartNanos: Long,
        prober: Prober,
    ): Boolean {
        // An unverified identity is never retried. A foreign identity does fall through, because
        // re-following may find the expected package on another port.
        if (error is SdkUnverifiedIdentityException || !canConnect()) return false

        try {
            // The lock covers only the decision; the flush below runs after the lock is released,
            // on every return path and on exceptions too.
            return synchronized(lock) {
                tryReconnect(error, connectStartNanos, prober)
            }
        } finally {
            // Flush once here so the failure path cannot leave a pending diagnosis behind regardless of which branch returns.
            diagnostics.flushPending()
        }
    }

    private fun tryReconnect(
        error: Exception,
        connectStartNanos: Long,
        prober: Prober,
    ): Boolean {
        // When the prober reports available, the caller is told to retry at once, without touching
        // the forward, the budget or the timestamps.
        if (prober.isAvailable())
            return true

        val seen = lastConnectNanos.get()
        // Example: the connect started at 100, and another thread's attempt finished at 150. That
        // attempt is newer than this failure, so its verdict is returned instead of probing again.
        if (seen != Long.MIN_VALUE && seen - connectStartNanos > 0) return lastReconnectOk
        // shouldReforward stamps its time even when onForwardExpired then reports that the forward
        // still stood. This limits re-creation checks to one per retryIntervalMs. A successful
        // re-creation does not consume an attempt.
        if (shouldReforward() && ports.onForwardExpired(retryIntervalMs)) {
            lastReconnectOk = true
            lastConnectNanos.set(clock())
            AppLogger.w(
                TAG,
                "connect to $expectedPackage's SDK failed (${error.message}); " +
                        "adb had dropped the forward, re-created it",
            )
            return true
        }

        // Once the budget is spent, stop re-following.
        if (attempts.get() >= maxAttempts) {
            // With the default maxAttempts of 5, the sixth re-follow since the last reset lands
            // here. The caller is told to stop until reset, attach or resume(true).
            diagnostics.state.noteExhausted(maxAttempts)
            return false
        }
        attempts.incrementAndGet()
        val port = ports.currentPort()
        // Example: with retryIntervalMs of 2,000, the deadline is now plus 2,000,000,000 ns, and
        // all candidate ports share it.
        val deadlineNanos = clock() + retryIntervalMs * 1_000_000L

        // Walk every other port of the process we want back until one proves it is the right process.
        val followed = probePorts(port, deadlineNanos, prober::snapshot)
        // These two are published together for concurrent failures, which compare against
        // lastConnectNanos in the check above.
        lastReconnectOk = followed.port != null
        lastConnectNanos.set(clock())
        diagnostics.state.recordFailure(error.message, port, followed.port, reason = followed.reason)
        diagnostics.markPending("re-follow after a failed connect")
        // Logs either "old -> new", such as "8080 -> 8081", or, when nothing answered, the probe's
        // reason.
        val route = followed.port?.let { "$port -> $it" } ?: followed.reason
        AppLogger.w(TAG, "connect to $expectedPackage's SDK failed (${error.message}); re-follow: $route")
        return lastReconnectOk
    }

    private fun shouldReforward(): Boolean {
        val nowNanos = clock()
        val last = lastForwardNanos
        // Example: after a re-creation check at time t, any call before t plus 2 s returns false
        // and leaves the stamp alone.
        if (last != Long.MIN_VALUE && nowNanos - last < retryIntervalMs * 1_000_000L) return false
        lastForwardNanos = nowNanos
        return true
    }

    /**
     * Re-point adb at each listening port of the package other than [deadPort], proving the identity of
     * every port it answers on, until [deadlineNanos].
     */
    private fun probePorts(
        deadPort: Int?,
        deadlineNanos: Long,
        snapshot: (Long) -> JsonElement?,
    ): ProbeResult {
        // A null reading ends the probe at once, without touching the forward.
        val listening = ports.listeningPorts()
            ?: return ProbeResult(null, "listening ports unreadable")
        // With no dead port known, every listening port is a candidate.
        val candidates = listening.filter { deadPort == null || it != deadPort }
        if (candidates.isEmpty()) {
            return ProbeResult(null, "no other listening port of $expectedPackage")
        }

        for (port in candidates) {
            // The budget is recomputed before each port. Example: with 2,000 ms left, if the first
            // tryPort takes 1,500 ms, the next port gets about 500. Once nothing remains, the loop
            // stops.
            val remainingMs = (deadlineNanos - clock()) / 1_000_000L
            if (remainingMs <= 0) break
            // A snapshot is taken only after a successful repoint, and its budget is measured
            // again after tryPort returns.
            if (ports.tryPort(port, remainingMs) && snapshot(
                    (deadlineNanos - clock()) / 1_000_000L,
                ).matchesPackage()
            ) {
                return ProbeResult(port, "")
            }
        }
        if (deadPort != null) {
            // If the forward still points at the dead port, nothing is re-pointed.
            val current = ports.currentPort()
            if (current == null || current != deadPort) {
                // No candidate answered as our package: point the forward back at the port it had.
                ports.tryPort(deadPort, retryIntervalMs)
            }
        }
        // Example: with candidates 8081 and 8082, the reason reads "no port of 8081,8082 answered
        // as P".
        return ProbeResult(null, "no port of ${candidates.joinToString(",")} answered as $expectedPackage")
    }

    private fun JsonElement?.matchesPackage(): Boolean {
        val obj = this as? JsonObject
        val reported = obj?.get("packageName") as? JsonPrimitive
        val name = reported?.contentOrNull
        // A null snapshot, a non-object, or one without a string packageName counts as a match.
        // Only a differing name rejects the port.
        return name == null || name == expectedPackage
    }

    /** Which port answered as what — and, when none did, why. */
    internal class ProbeResult(
        val port: Int?,
        val reason: String,
    )

    companion object {
        /**
         * A guard over [forwarder] and the device's listening ports of [expectedPackage]. Null when there
         * is no expected package.
         */
        fun create(
            expectedPackage: String?,
            serialNumber: String,
            sh: AdbShell,
            forwarder: SdkForwarder,
            diagnostics: DiagnosticsLog,
            enabled: () -> Boolean,
        ): SdkConnectionGuard? {
            // A null expected package yields no guard at all.
            val pkg = expectedPackage ?: return null
            // Built once per guard. Each listeningPorts call asks it for a reading no older than
            // PORTS_MAX_AGE.
            val listeningPorts = ListeningPorts(serialNumber, sh, pkg)
            return SdkConnectionGuard(
                expectedPackage = pkg,
                ports = object : PortSource {
                    override fun currentPort() = forwarder.port

                    override fun listeningPorts() = listeningPorts.listListeningPorts(PORTS_MAX_AGE)

                    // Every re-point the guard makes, including the restore to the dead port, uses
                    // the LIVE_PORT stage.
                    override fun tryPort(port: Int, budgetMs: Long) =
                        forwarder.tryRepoint(port, ForwardStage.LIVE_PORT, budgetMs)

                    override fun onPortChanged(port: Int?, packageName: String?) {
                        forwarder.recordIdentity(port, packageName)
                    }

                    override fun onForwardExpired(budgetMs: Long) =
                        forwarder.isRecreated(budgetMs)
                },
                diagnostics = diagnostics,
                enabled = enabled,
            )
        }

        private const val TAG = "SdkConnectionGuard"

        /** How old a listening-port reading may be. */
        private val PORTS_MAX_AGE = 1.seconds

        /** Bounds a [suspend] that no [resume] answers. */
        private const val SUSPEND_CEILING_MS = 30_000L
    }
}
