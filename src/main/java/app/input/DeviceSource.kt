/*
 * Gives typed driver commands on top of a WsClient session: queries (status, IME state, foreground
 * package, locale, idle state, hierarchy dumps, node lookup) and gestures or text input, each sent
 * as a named method with a JSON object of arguments. Most commands go through call, which uses the
 * constructor's timeoutMs; commands that wait on the device use callWithTimeout with their
 * device-side wait plus 2000 ms. Each session.request call is wrapped by callProfiled, so an
 * attached Metrics records its duration. Query helpers wrapped in runCatching turn any failure
 * into null or false, while dump, windowDump and fetchStatus throw on a null reply.
 */
package app.input

import ge.devtool.app.androiddriver.DevtoolAndroidDriverException
import java.net.URI
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonNull
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.buildJsonObject

open class DeviceSource(
    uri: URI,
    private val timeoutMs: Long = 15_000,
    onLatency: ((Long) -> Unit)? = null,
) : AutoCloseable, RpcConnection {

    /**
     * Volatile because setMetrics may run on a different thread from the RPCs being timed.
     */
    @Volatile
    private var profiler: Metrics? = null

    /**
     * Passing null stops timing for later calls, and a call already started still records on the
     * profiler it read.
     */
    fun setMetrics(profiler: Metrics?) {
        this.profiler = profiler
    }

    /**
     * The session is created when the object is constructed, and onLatency is handed to it
     * unchanged.
     */
    private val session = WsClient(uri, onLatency)

    override fun call(
        method: String,
        args: JsonElement?,
    ): JsonElement? = callWithTimeout(method, args, timeoutMs)

    protected fun callWithTimeout(
        function: String,
        argList: JsonElement?,
        callTimeoutMs: Long,
    ): JsonElement? {
        return callProfiled { session.request(function, argList, callTimeoutMs) }
    }

    // Records the RPC duration when a profiler is attached.
    private fun callProfiled(block: () -> JsonElement?): JsonElement? {
        val activeProfiler = profiler ?: return block()
        // The profiler is read once, so a concurrent setMetrics(null) cannot split a call between
        // start and record.
        val t0 = activeProfiler.now()
        try {
            return block()
        } finally {
            // Because this is in finally, a request that throws or times out still records its
            // duration before the exception propagates.
            activeProfiler.record("sdkRpcMs", t0)
        }
    }

    /**
     * This skips call and the class timeout, passing its own 6000 and 2000 ms values straight to
     * the session; a null reply becomes an exception instead of a null result.
     */
    open fun fetchStatus(): JsonElement {
        return callProfiled { session.request("status", null, 6000L, 2000L) }
            ?: throw DevtoolAndroidDriverException("Devtool driver status returned null")
    }

    open fun getImeState(): ImeState? {
        // Any exception from call, or a null reply, yields null without reaching the parser.
        val element = runCatching { call("imeState") }.getOrNull() ?: return null
        return NodeParser.parseImeState(element)
    }

    open fun waitIdle(
        quietMs: Long,
        timeoutMs: Long,
    ): Boolean {
        // A failed or null wait reports false; otherwise the result is true only when the parser
        // finds the app both idle and focused.
        val element = runCatching { idleWait(quietMs, timeoutMs) }.getOrNull() ?: return false
        return IdleStateParser.isIdleAndFocused(element)
    }

    /**
     * An exception from the wait or from parsing becomes null, so callers cannot tell a transport
     * failure from an unparsable reply.
     */
    open fun getIdleResult(quietMs: Long, timeoutMs: Long): DevtoolAndroidAppIdle? =
        runCatching { IdleStateParser.parseIdleState(idleWait(quietMs, timeoutMs)) }.getOrNull()

    // Sends a zero-wait probe; the given time only bounds the transport call.
    open fun peekIdle(timeoutMs: Long): DevtoolAndroidAppIdle? =
        runCatching {
            val payload = buildJsonObject {
                put("quietMs", JsonPrimitive(0L))
                put("timeoutMs", JsonPrimitive(0L))
            }
            IdleStateParser.parseIdleState(
                callProfiled { session.request("idleWait", payload, timeoutMs, timeoutMs) }
            )
        }.getOrNull()

    private fun idleWait(
        quietMs: Long,
        timeoutMs: Long,
    ): JsonElement? {
        val payload = buildJsonObject {
            put("quietMs", JsonPrimitive(quietMs))
            put("timeoutMs", JsonPrimitive(timeoutMs))
        }
        // The transport gets 2000 ms more than the device-side wait: with quietMs 300 and
        // timeoutMs 5000 it allows 7000 ms, so the device can answer at its own timeout before the
        // transport gives up.
        return callWithTimeout("idleWait", payload, timeoutMs + 2000L)
    }

    open fun getForeground(): String? {
        val element = runCatching { call("foreground") }.getOrNull() ?: return null
        return NodeParser.parsePackageName(element)
    }

    open fun getAppLocale(): String? {
        val element = runCatching { call("appLocale") }.getOrNull() ?: return null
        return NodeParser.parseLocale(element)
    }

    /**
     * Asks for a dump with no since-token and throws when the parsed result carries no tree.
     */
    open fun dumpHierarchy(): NodeTree = dump(null).tree
        ?: throw DevtoolAndroidDriverException("dumpHierarchy returned no tree")

    open fun dump(
        sinceToken: String?,
    ): DumpResult {
        val argList = DumpResponseParser.buildRequestOptions(sinceToken)
        // There is no runCatching here, so transport errors propagate to the caller along with the
        // null-reply exception.
        val result = call("dump", argList)
            ?: throw DevtoolAndroidDriverException("dumpHierarchy returned null")
        return DumpResponseParser.parseHierarchy(result)
    }

    open fun windowDump(): NodeTree? {
        // A null reply throws, but the parser may still return null, which is passed on.
        val result = call("windowDump", null)
            ?: throw DevtoolAndroidDriverException("windowDump returned null")
        return DumpResponseParser.parseWindowDump(result)
    }

    open fun find(selector: JsonElement): AccessibilityNode? {
        // A null reply is treated as no match, while exceptions from call propagate, unlike in
        // waitFind and waitGone.
        val result = call("find", selector) ?: return null
        return NodeParser.parseNode(result)
    }

    open fun waitFind(
        selector: JsonElement,
        timeoutMs: Long,
    ): AccessibilityNode? = waitFor("waitFind", selector, timeoutMs)

    open fun waitGone(
        selector: JsonElement,
        timeoutMs: Long,
    ): AccessibilityNode? = waitFor("waitGone", selector, timeoutMs)

    private fun waitFor(
        function: String,
        selector: JsonElement,
        timeoutMs: Long,
    ): AccessibilityNode? {
        // When the selector cannot be combined with the timeout, nothing is sent and the result is
        // null.
        val argList = NodeParser.withTimeout(selector, timeoutMs) ?: return null
        // For example, a 4000 ms wait gives the transport 6000 ms.
        val callTimeoutMs = timeoutMs + 2000L
        // A failed call is reported the same way as a wait that ended with no node.
        val element = runCatching { callWithTimeout(function, argList, callTimeoutMs) }.getOrNull()
            ?: return null
        return NodeParser.parseNode(element)
    }

    /**
     * quick is sent only when true and is left out otherwise; the reply is discarded and errors
     * propagate.
     */
    open fun tap(x: Int, y: Int, quick: Boolean) {
        call("tap", buildJsonObject {
            put("x", JsonPrimitive(x))
            put("y", JsonPrimitive(y))
            if (quick) {
                put("quick", JsonPrimitive(true))
            }
        })
    }

    /**
     * The same selector is sent as both selector and expect, and the raw reply is returned
     * unparsed.
     */
    open fun tapSelector(
        x: Int, y: Int,
        selector: JsonElement,
        hitMinFraction: Int, timeoutMs: Int,
        quick: Boolean,
    ): JsonElement? = call("tap", buildJsonObject {
        put("x", JsonPrimitive(x))
        put("y", JsonPrimitive(y))
        put("selector", selector)
        put("expect", selector)
        put("hitMinFraction", JsonPrimitive(hitMinFraction))
        put("timeoutMs", JsonPrimitive(timeoutMs))
        if (quick) {
            put("quick", JsonPrimitive(true))
        }
    })

    open fun swipe(
        x1: Int,
        y1: Int,
        x2: Int,
        y2: Int,
        durationMs: Int,
    ): JsonElement? = call("swipe", buildJsonObject {
        put("x1", JsonPrimitive(x1))
        put("y1", JsonPrimitive(y1))
        put("x2", JsonPrimitive(x2))
        put("y2", JsonPrimitive(y2))
        put("durationMs", JsonPrimitive(durationMs))
    })

    open fun dragAndDrop(
        x1: Int,
        y1: Int,
        x2: Int,
        y2: Int,
        holdMs: Int,
        durationMs: Int,
    ) {
        call("dragAndDrop", buildJsonObject {
            put("x1", JsonPrimitive(x1))
            put("y1", JsonPrimitive(y1))
            put("x2", JsonPrimitive(x2))
            put("y2", JsonPrimitive(y2))
            put("holdMs", JsonPrimitive(holdMs))
            put("durationMs", JsonPrimitive(durationMs))
        })
    }

    open fun inputText(text: String) {
        call("input", buildJsonObject {
            put("text", JsonPrimitive(text))
        })
    }

    open fun pressKey(key: String) {
        call("key", buildJsonObject {
            put("key", JsonPrimitive(key))
        })
    }

    /**
     * maxChars is sent under the key count.
     */
    open fun eraseText(maxChars: Int) {
        call("erase", buildJsonObject {
            put("count", JsonPrimitive(maxChars))
        })
    }

    open fun setClipboard(text: String) {
        call("clipboardSet", buildJsonObject {
            put("text", JsonPrimitive(text))
        })
    }

    /**
     * Entries are nested under properties, so an empty map sends an empty object.
     */
    open fun setSystemProp(entries: Map<String, String>) {
        call("setSystemProperty", buildJsonObject {
            put("properties", buildJsonObject {
                entries.forEach { (k, v) -> put(k, JsonPrimitive(v)) }
            })
        })
    }

    open fun appAction(
        action: String,
        params: Map<String, String>,
        timeoutMs: Long,
    ): Map<String, String> {
        val payload = CommandJson.buildCommandJson(action, params, timeoutMs)
        // The reply may be null and goes to parseValues as it is; the transport gets timeoutMs
        // plus 2000 ms.
        return CommandJson.parseValues(callWithTimeout("appAction", payload, timeoutMs + 2000L))
    }

    override fun close() = session.close()

    fun start() {
        session.disconnect()
    }

    fun setListener(listener: ProbeListener) {
        session.setListener(listener)
    }

    /**
     * Polls through session.waitUntil instead of call, so these checks are not timed by the
     * profiler.
     */
    open fun awaitForegroundPackage(
        timeoutMs: Long,
        statusTimeoutMs: Long = 500,
        intervalMs: Long = 250,
        expectedPackage: String? = null,
    ): Boolean = session.waitUntil(
        timeoutMs = timeoutMs,
        statusTimeoutMs = statusTimeoutMs,
        intervalMs = intervalMs,
    ) {
        // A null status becomes JsonNull, which fails the check unless expectedPackage is null, in
        // which case any reply matches.
        isPackage(it ?: JsonNull, expectedPackage)
    }

    private companion object

}
