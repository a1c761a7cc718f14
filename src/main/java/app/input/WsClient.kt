package app.input

import ge.devtool.app.androiddriver.DevtoolAndroidDriverException
import ge.devtool.app.androiddriver.DevtoolAndroidHandshakeTimeoutException
import kotlinx.serialization.Serializable
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonElement
import org.java_websocket.client.WebSocketClient
import org.java_websocket.handshake.ServerHandshake
import java.net.URI
import java.util.UUID
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.CountDownLatch
import java.util.concurrent.TimeUnit
import java.util.concurrent.atomic.AtomicReference

/**
 * WS client for the Devtool Android driver. Single connection multiplexed by
 * request id; the socket is opened lazily on the first request and reused
 * until [close].
 *
 * A [ProbeListener] set with [setListener] receives the SDK identity of each
 * new cached connection, may ask for one more connect attempt after a failed
 * connect, and is told after every [request] whether it failed before a
 * reply arrived.
 */
class WsClient(
    private val uri: URI,
    private val latencyCallback: ((Long) -> Unit)?,
) {
    @Volatile
    private var listener: ProbeListener? = null
    private val probe = object : Prober {
        override fun snapshot(timeoutMs: Long): JsonElement? = fetchStatus(timeoutMs)
        // Reports availability only for the cached connection.
        override fun isAvailable(): Boolean = current.get()?.isOpen == true
    }

    fun setListener(cb: ProbeListener?) {
        listener = cb
    }

    @Serializable
    private data class Request(
        val id: String,
        val method: String,
        val params: JsonElement? = null,
    )

    @Serializable
    private data class Response(
        val id: String,
        val ok: Boolean,
        val result: JsonElement? = null,
        val error: String? = null,
    )

    private val json = Json {
        /**
         * Unknown fields in responses are tolerated.
         */
        ignoreUnknownKeys = true
        /**
         * A null `params` is left out of the request JSON.
         */
        encodeDefaults = false
    }
    private val pendingRequests = ConcurrentHashMap<String, PendingRequest>()
    private val current = AtomicReference<WsConnection?>()
    private val sendLock = Any()
    private val connectLock = Any()

    private fun openSocket(timeoutMs: Long, probeTimeoutMs: Long, fireHandshake: Boolean = true): WsConnection {
        synchronized(connectLock) {
            // Under `connectLock`, concurrent callers share one open connection instead of each
            // opening their own.
            current.get()?.takeIf { it.isOpen }?.let { return it }
            val client = openConnection(timeoutMs)
            try {
                if (fireHandshake) {
                    // The listener may probe `status` on the new, not yet cached client. If it
                    // throws, the client is closed and never cached.
                    listener?.onEvent(SdkIdentity.parse(client.identity)) { fetchStatusOn(client, probeTimeoutMs) }
                }
            } catch (t: Exception) {
                closeConnection(client)
                throw t
            }
            // Cached only after the listener accepted the handshake.
            current.set(client)
            return client
        }
    }

    private fun fetchStatusOn(client: WsConnection, timeoutMs: Long): JsonElement? {
        val response = sendRequest(client, "status", timeoutMs)
            ?: throw DevtoolAndroidDriverException("Devtool driver at $uri didn't answer 'status' within ${timeoutMs}ms")
        // An error reply yields null. No reply at all throws instead.
        return if (response.ok) response.result else null
    }

    private fun fetchStatus(timeoutMs: Long): JsonElement? {
        val reply = checkStatus(timeoutMs)
        // Every outcome other than a result reply maps to null.
        return (reply as? ReplyOutcome.Reply)?.result
    }

    /**
     * Single-shot status check on a fresh connection that is not cached.
     * Connects within the smaller of [connectTimeoutMs] and [timeoutMs],
     * sends one `status` request, and classifies what came back
     * (see [ReplyOutcome]):
     *
     *  - reply → [ReplyOutcome.Reply] or [ReplyOutcome.ErrorReply]
     *  - connected, silence within [timeoutMs] → [ReplyOutcome.NoReply]
     *  - connection refused / dropped              → [ReplyOutcome.Refused]
     *  - handshake didn't complete in time → [ReplyOutcome.HandshakeTimeout]
     *
     * [timeoutMs] is the whole budget: the `status` request gets whatever
     * of it is left after connecting.
     */
    fun checkStatus(timeoutMs: Long, connectTimeoutMs: Long = timeoutMs): ReplyOutcome {
        val deadline = System.nanoTime() + timeoutMs * 1_000_000
        val client = try {
            // The throwaway sink keeps this connection out of `current`, so the probe never
            // replaces or clears the shared connection.
            openConnection(minOf(connectTimeoutMs, timeoutMs), AtomicReference())
        } catch (_: DevtoolAndroidHandshakeTimeoutException) {
            return ReplyOutcome.HandshakeTimeout
        } catch (_: Exception) {
            return ReplyOutcome.Refused
        }
        try {
            // For example, with `timeoutMs` 2000 and a connect that took 1500ms, `status` gets
            // 500ms.
            val remaining = (deadline - System.nanoTime()) / 1_000_000
            if (remaining <= 0) return ReplyOutcome.NoReply
            val r = sendRequest(client, "status", remaining)
                ?: return if (client.isOpen) ReplyOutcome.NoReply else ReplyOutcome.Refused
            return if (r.ok) ReplyOutcome.Reply(r.result) else ReplyOutcome.ErrorReply(r.error)
        } finally {
            closeConnection(client)
        }
    }

    /**
     * Single cheap `ping` probe on a fresh connection that is not cached.
     * Returns true on any reply, false when no reply arrives in time, null
     * on a connect failure.
     */
    fun ping(timeoutMs: Long): Boolean? {
        val client = runCatching { openConnection(timeoutMs, AtomicReference()) }.getOrNull() ?: return null
        try {
            return sendRequest(client, "ping", timeoutMs) != null
        } finally {
            closeConnection(client)
        }
    }

    private fun openConnection(
        timeoutMs: Long,
        sink: AtomicReference<WsConnection?> = current,
    ): WsConnection {
        val ready = CountDownLatch(1)
        val client = WsConnection(uri, pendingRequests, json, ready, sink)
        client.connect()
        val connected = ready.await(timeoutMs, TimeUnit.MILLISECONDS)
        if (!connected || !client.isOpen) {
            closeConnection(client)
            // A latch that was never released means a handshake timeout. A released latch with a
            // closed socket means the connect failed.
            if (!connected) {
                throw DevtoolAndroidHandshakeTimeoutException(
                    timeoutMessage(uri, timeoutMs)
                )
            }
            throw DevtoolAndroidDriverException("Devtool driver TCP/WS connect failed at $uri")
        }
        return client
    }

    /**
     * Acquire a live connection. When connecting fails, the listener decides
     * whether one more attempt is made; an error thrown by the listener is
     * attached to the original failure.
     */
    private fun connectOrRetry(connectTimeoutMs: Long, startNanos: Long): WsConnection {
        try {
            // 6000ms bounds the `status` probe the listener may run during the handshake.
            return openSocket(connectTimeoutMs, 6000)
        } catch (e: DevtoolAndroidDriverException) {
            val retry = try {
                // With no listener there is no retry.
                listener?.onFailure(e, startNanos, probe) ?: false
            } catch (t: Exception) {
                e.addSuppressed(t)
                throw e
            }
            if (!retry) throw e
            // A second failure propagates, with no further retries.
            return openSocket(connectTimeoutMs, 6000)
        }
    }

    /**
     * Report one request's wall time to the registered consumer. No-op when
     * the callback is unregistered; errors from the callback are ignored.
     */
    private fun reportLatency(startNanos: Long) {
        latencyCallback?.let { cb ->
            val ms = (System.nanoTime() - startNanos) / 1_000_000
            // Exceptions from the latency callback never reach the caller.
            runCatching { cb(ms) }
        }
    }

    private fun closeConnection(client: WsConnection) {
        // Each close runs on its own, so a failure in the first still lets the second run.
        runCatching { client.socket?.close() }
        runCatching { client.close() }
    }

    fun request(
        method: String,
        params: JsonElement?,
        timeoutMs: Long,
        connectTimeoutMs: Long = 3000,
    ): JsonElement? {
        val requestId = UUID.randomUUID().toString()
        val payload = json.encodeToString(Request.serializer(), Request(requestId, method, params))
        val pending = PendingRequest()
        // Registered before sending, so a reply that arrives before `await` still finds its entry.
        pendingRequests[requestId] = pending

        val start = System.nanoTime()
        var completed = false
        var result: JsonElement? = null
        try {
            val wsClient = connectOrRetry(connectTimeoutMs, start)
            synchronized(sendLock) {
                // The connection is recorded before the send, so an `onClose` racing with the send
                // can still wake this waiter.
                pending.connection = wsClient
                wsClient.send(payload)
            }
            if (!pending.latch.await(timeoutMs, TimeUnit.MILLISECONDS)) {
                throw DevtoolAndroidDriverException("Devtool driver request '$method' timed out after ${timeoutMs}ms")
            }
            val response = pending.response.get()
                ?: throw DevtoolAndroidDriverException("Devtool driver returned no response for '$method'")
            // Set only once a reply exists. An error reply then reports `onStateChanged(false)`,
            // and only timeouts or transport failures report true.
            completed = true
            if (!response.ok) {
                throw DevtoolAndroidDriverException("Devtool driver error on '$method': ${response.error ?: "<no message>"}")
            }
            result = response.result
        } catch (t: Throwable) {
            // The listener learns whether the failure came before any reply.
            pendingRequests.remove(requestId)
            runCatching { listener?.onStateChanged(!completed) }
            reportLatency(start)
            throw t
        }
        pendingRequests.remove(requestId)
        runCatching { listener?.onStateChanged(false) }
        reportLatency(start)
        return result
    }

    /**
     * Blocks until the SDK reports a status satisfying [predicate], or
     * [timeoutMs] elapses. Sends a `status` request with [statusTimeoutMs]
     * as connect timeout per attempt and waits [intervalMs] between polls.
     * Returns true on match, false on timeout.
     */
    fun waitUntil(
        timeoutMs: Long,
        statusTimeoutMs: Long,
        intervalMs: Long,
        predicate: (JsonElement?) -> Boolean,
    ): Boolean {
        val deadline = System.currentTimeMillis() + timeoutMs
        while (System.currentTimeMillis() < deadline) {
            // Exceptions from connecting or from the predicate count as no match.
            val matched = runCatching { matchStatus(statusTimeoutMs, deadline, predicate) }.getOrDefault(false)
            if (matched) return true
            // Dropping the cached connection makes the next poll open a fresh socket.
            disconnect()
            val left = deadline - System.currentTimeMillis()
            if (left <= 0) break
            // The sleep never extends past the deadline.
            Thread.sleep(minOf(intervalMs, left))
        }
        return false
    }

    private fun matchStatus(statusTimeoutMs: Long, deadline: Long, predicate: (JsonElement?) -> Boolean): Boolean {
        // Polling does not notify the listener of new connections.
        val connection = openSocket(statusTimeoutMs, statusTimeoutMs, fireHandshake = false)
        // The request gets the rest of the overall deadline, but never less than 100ms. With 40ms
        // left it still waits 100ms, so the loop can overrun the deadline slightly.
        val statusRequestTimeout = maxOf(100, deadline - System.currentTimeMillis())
        val response = sendRequest(connection, "status", statusRequestTimeout) ?: return false
        return response.ok && predicate(response.result)
    }

    /**
     * Send [method] on [connection] without retry or listener callbacks.
     * Returns the parsed Response on success, null on timeout/wire
     * failure, so that callers can treat a missing reply as a result
     * instead of an error.
     */
    private fun sendRequest(connection: WsConnection, method: String, timeoutMs: Long): Response? {
        val requestId = UUID.randomUUID().toString()
        val payload = json.encodeToString(Request.serializer(), Request(requestId, method, null))
        val pending = PendingRequest()
        pendingRequests[requestId] = pending
        try {
            synchronized(sendLock) {
                pending.connection = connection
                connection.send(payload)
            }
            if (!pending.latch.await(timeoutMs, TimeUnit.MILLISECONDS)) return null
            return pending.response.get()
        } finally {
            pendingRequests.remove(requestId)
        }
    }

    /**
     * Clear the cached connection WITHOUT firing the listener — for the
     * waitUntil polling loop between attempts.
     */
    fun disconnect() {
        current.getAndSet(null)?.let { runCatching { it.close() } }
    }

    fun close() {
        current.getAndSet(null)?.let { runCatching { it.close() } }
        // Waiting requests wake with no response and fail instead of waiting out their timeouts.
        pendingRequests.values.forEach { it.latch.countDown() }
        pendingRequests.clear()
    }

    private class WsConnection(
        uri: URI,
        private val pendingRequests: ConcurrentHashMap<String, PendingRequest>,
        private val json: Json,
        private val ready: CountDownLatch,
        private val owner: AtomicReference<WsConnection?>,
    ) : WebSocketClient(uri) {
        @Volatile
        var identity: String? = null
            private set

        override fun onOpen(handshake: ServerHandshake?) {
            // A blank identity header is treated as absent.
            identity = handshake?.getFieldValue("X-DevScenario-Sdk-Identity")?.takeIf { it.isNotBlank() }
            ready.countDown()
        }

        override fun onMessage(message: String) {
            // Messages that don't parse or match no pending request are ignored.
            val response = runCatching { json.decodeFromString(Response.serializer(), message) }
                .getOrNull()
                ?: return
            // Replies to requests that already timed out and were removed are dropped.
            val pending = pendingRequests[response.id] ?: return
            pending.response.set(response)
            pending.latch.countDown()
        }

        override fun onClose(code: Int, reason: String?, remote: Boolean) {
            // Releasing `ready` on close makes a refused connect return at once. `openConnection`
            // then sees `isOpen` false and reports a connect failure, not a handshake timeout.
            ready.countDown()
            // Clears the cache only while it still holds this connection. Probe connections get a
            // private sink, so closing one never evicts the shared connection.
            owner.compareAndSet(this, null)
            // Waiters on this connection wake with no response set. `request` then throws "no
            // response", and `sendRequest` returns null.
            pendingRequests.values.forEach {
                if (it.connection === this) {
                    it.latch.countDown()
                }
            }
        }

        /**
         * Errors are not reported here. Failures show up through `isOpen`, `onClose` and latch
         * timeouts.
         */
        override fun onError(ex: Exception) = Unit
    }

    private class PendingRequest {
        val latch = CountDownLatch(1)
        val response = AtomicReference<Response?>()
        @Volatile
        var connection: WsConnection? = null
    }
}
