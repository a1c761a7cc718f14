/*
 * Explains why an in-app SDK step failed by probing the session's host port once. probeLiveness
 * opens a new WsClient to localhost on hostPort. It maps transport failures straight to a liveness
 * kind, and hands any answer to answered. answered compares the reported package and process
 * identity with the expected ones, and weighs what the step's screen read returned. create builds
 * a probe only when an app package is known.
 */
package app.input

import java.net.URI
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.contentOrNull

/**
 * The liveness probe behind a failed step: one `status` request on a fresh, uncached connection
 * to the session's forward, classified as an [SdkLivenessKind].
 */
internal class SessionOpener(
    private val appPackage: String,
    private val hostPort: Int,
    private val forwarder: SdkForwarder,
    private val diagnostics: DiagnosticsLog,
) {
    /**
     * The verdict for a step whose screen read ended as [request]; null when the SDK answers as
     * the same app process and the step read a non-empty screen, since liveness explains nothing then.
     */
    fun probeLiveness(request: SessionRequest): SdkLivenessVerdict? {
        // A handshake that times out counts as FROZEN, while a connection that gets no reply
        // within PROBE_TIMEOUT_MS counts as MAIN_THREAD_BUSY.
        val kind = when (val outcome = WsClient(URI("ws://localhost:$hostPort"), null).checkStatus(PROBE_TIMEOUT_MS)) {
            ReplyOutcome.HandshakeTimeout -> SdkLivenessKind.FROZEN
            ReplyOutcome.NoReply -> SdkLivenessKind.MAIN_THREAD_BUSY
            // The forward is looked at first: without it nothing on the host port answers either.
            ReplyOutcome.Refused ->
                if (forwarder.isForwardMissing()) SdkLivenessKind.FORWARD_MISSING else SdkLivenessKind.NOTHING_LISTENING
            is ReplyOutcome.ErrorReply -> answered(null, request)
            is ReplyOutcome.Reply -> answered(outcome.result as? JsonObject, request)
        } ?: return null
        return SdkLivenessVerdict(kind, kind.detail)
    }

    /** The SDK answered: another app, a restarted process, an empty screen, or a race. */
    private fun answered(status: JsonObject?, request: SessionRequest): SdkLivenessKind? {
        val packageName = (status?.get("packageName") as? JsonPrimitive)?.contentOrNull
        return when {
            // The package is checked before the process identity, so an answer from a foreign app
            // is never reported as a restart.
            packageName != null && packageName != appPackage -> SdkLivenessKind.FOREIGN_APP
            // The peer list replaces, and reports, a process that differs from the one last seen on this port.
            diagnostics.peers.resolve(SdkIdentity.fromJson(status)) != null -> SdkLivenessKind.RESTARTED
            // Reached only when package and process both match; an EMPTY read then gives
            // REACHABLE_EMPTY_TREE, a NONE read OK_TRANSIENT, and any other request null.
            request == SessionRequest.EMPTY -> SdkLivenessKind.REACHABLE_EMPTY_TREE
            request == SessionRequest.NONE -> SdkLivenessKind.OK_TRANSIENT
            else -> null
        }
    }

    companion object {
        private const val PROBE_TIMEOUT_MS = 2_000L

        /** A probe for [appPackage]'s session on [hostPort]; null when there is no package to check against. */
        @Suppress("UNUSED_PARAMETER")
        fun create(
            appPackage: String?,
            serial: String,
            shell: AdbShell,
            hostPort: Int,
            forwarder: SdkForwarder,
            diagnostics: DiagnosticsLog,
        ): SessionOpener? = appPackage?.let { SessionOpener(it, hostPort, forwarder, diagnostics) }
    }
}
