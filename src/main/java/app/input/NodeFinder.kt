package app.input

import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.buildJsonObject

/**
 * Selector matching and node lookups through the in-app SDK's [DeviceSource].
 *
 * Scoped searches take an optional [SearchSession]. It supplies the "SDK can't
 * see this screen" signal, which turns a lookup into [FindResult.Unavailable].
 */
object NodeFinder {

    /**
     * Outcome of a node lookup.
     */
    sealed interface FindResult {
        data class Found(val node: AccessibilityNode) : FindResult
        object NotFound : FindResult
        /** The in-app SDK couldn't even search (unreachable, unsupported selector, or it can't see the current screen). */
        object Unavailable : FindResult
    }

    /** Whether [selector] names any match criterion the in-app SDK could search by. */
    fun hasAnyCriteria(selector: Selector): Boolean {
        // Unsupported selectors never count. `enabled`, `clickable` and `index` alone are filters,
        // not criteria.
        if (SelectorUtils.isUnsupported(selector)) return false
        return selector.text != null ||
            selector.containsText != null ||
            selector.textRegex != null ||
            selector.id != null ||
            selector.testTag != null ||
            selector.className != null ||
            selector.label != null
    }

    /** Serialises [selector] to the JSON shape the in-app SDK expects. */
    fun toJson(
        selector: Selector,
        editableDescendant: Boolean = false,
        sdkResolved: Boolean = false,
    ): JsonElement = buildJsonObject {
        selector.text?.let { put("text", JsonPrimitive(it)) }
        selector.containsText?.let { put("containsText", JsonPrimitive(it)) }
        selector.textRegex?.let { put("textRegex", JsonPrimitive(it)) }
        selector.id?.let { put("id", JsonPrimitive(it)) }
        selector.testTag?.let { put("testTag", JsonPrimitive(it)) }
        selector.className?.let { put("className", JsonPrimitive(it)) }
        selector.enabled?.let { put("enabled", JsonPrimitive(it)) }
        selector.clickable?.let { put("clickable", JsonPrimitive(it)) }
        // A negative index is sent as 0.
        selector.index?.let { put("index", JsonPrimitive(it.coerceAtLeast(0))) }
        selector.label?.let { put("label", JsonPrimitive(it)) }
        if (editableDescendant) put("editableDescendant", JsonPrimitive(true))
        if (sdkResolved) put("sdkResolved", JsonPrimitive(true))
    }

    /**
     * Non-blocking lookup. Returns [FindResult.Unavailable] if the SDK is unreachable,
     * the selector is unsearchable, or the SDK can't see the current screen.
     *
     * @param session Optional search session; consulted for the "SDK can't see this
     *   screen" signal and told to capture a screenshot when the node is found.
     */
    fun findNode(
        driver: DeviceSource?,
        selector: Selector,
        session: SearchSession? = null,
        editableDescendant: Boolean = false,
    ): FindResult {
        if (driver == null) return FindResult.Unavailable
        if (!hasAnyCriteria(selector)) return FindResult.Unavailable
        val node = try {
            driver.find(toJson(selector, editableDescendant))
        } catch (e: Throwable) {
            // Driver failures are logged and become Unavailable; nothing is rethrown to the
            // caller.
            ErrorLog.report(e)
            null
        }
        if (node == null) return FindResult.Unavailable
        // A stale node is inconclusive, never Found or NotFound.
        if (node.isStale) return FindResult.Unavailable
        if (!node.exists) {
            // SDK can't see this screen → don't confirm a failure we can't actually see.
            return if (handleUnseenScreen(session)) FindResult.Unavailable else FindResult.NotFound
        }
        val label = selector.label
        // The label is checked on the client only when the SDK did not resolve the node. A
        // mismatch is inconclusive rather than NotFound.
        if (label != null && !node.isSdkResolved && !matchesText(node, label)) {
            return FindResult.Unavailable
        }
        // A screenshot is taken only for a Found result.
        session?.captureScreenshot()
        return FindResult.Found(node)
    }

    /**
     * Like [findNode] but waits up to [timeoutMs] for the node to appear (or, with
     * [untilGone], to disappear).
     *
     * When a [SearchSession] is supplied, polling is chunked into ≤1s RPC calls so
     * the session can be checked between them.
     */
    fun findNodeWithin(
        driver: DeviceSource?,
        selector: Selector,
        timeoutMs: Long,
        untilGone: Boolean = false,
        session: SearchSession? = null,
        sdkResolved: Boolean = false,
    ): FindResult {
        if (driver == null) return FindResult.Unavailable
        // Callers passing `sdkResolved` always get Unavailable, so this method never sends that
        // flag.
        if (sdkResolved || !hasAnyCriteria(selector)) return FindResult.Unavailable
        // An id that reads as a class name can't be searched by the SDK as an id.
        val id = selector.id
        if (id != null && looksLikeClassName(id)) return FindResult.Unavailable
        // A blocked session on a screen the SDK can't see skips polling.
        if (session != null && session.isBlocked && handleUnseenScreen(session)) return FindResult.Unavailable
        // Here `untilGone` picks `waitGone` over `waitFind` instead of going into the
        // JSON, unlike in findNode.
        val sel = toJson(selector)
        return if (session != null) {
            pollNode(driver, sel, timeoutMs, untilGone, session)
        } else {
            val node = try {
                if (untilGone) driver.waitGone(sel, timeoutMs) else driver.waitFind(sel, timeoutMs)
            } catch (e: Throwable) {
                ErrorLog.report(e)
                null
            }
            when {
                node == null -> FindResult.Unavailable
                node.isStale -> FindResult.Unavailable
                node.exists -> FindResult.Found(node)
                else -> FindResult.NotFound
            }
        }
    }

    /**
     * Server-side poll loop for a selector.
     *
     * Waits until the node appears, or until it is gone when [untilGone]
     * is set. Polls in chunks of at most one second and stops when the node
     * reaches that state, a chunk returns early, or [timeoutMs] runs out. Between
     * chunks, a screen the SDK can't see ends the search as unavailable.
     */
    private fun pollNode(
        driver: DeviceSource,
        sel: JsonElement,
        timeoutMs: Long,
        untilGone: Boolean,
        session: SearchSession,
    ): FindResult {
        val deadline = System.currentTimeMillis() + timeoutMs
        do {
            // Each call waits at most one second and never less than 1 ms, so a passed deadline
            // still gets one call. With 2500 ms left the chunk is 1000; with 300 left it is 300;
            // with -50 left it is 1.
            val chunkTimeout = minOf(1000L, deadline - System.currentTimeMillis()).coerceAtLeast(1L)
            val chunkStartedAt = System.currentTimeMillis()
            val node = try {
                if (untilGone) driver.waitGone(sel, chunkTimeout) else driver.waitFind(sel, chunkTimeout)
            } catch (e: Throwable) {
                ErrorLog.report(e)
                return FindResult.Unavailable
            }
            if (node == null) return FindResult.Unavailable
            if (node.isStale) return FindResult.Unavailable
            // The node reached the awaited state, so capture the changed screen.
            val changed = node.exists != untilGone
            if (changed) session.captureScreenshot()
            // A chunk that returns in under half its timeout counts as the driver's final answer,
            // even without a state change. With a 1000 ms chunk, a reply after 400 ms ends the
            // loop.
            val returnedEarly = System.currentTimeMillis() - chunkStartedAt < chunkTimeout / 2
            val matched = changed || returnedEarly
            if (matched || System.currentTimeMillis() >= deadline) {
                return when {
                    // At the deadline the result follows the last node's existence, so a
                    // `waitGone` that times out with the node still present returns Found.
                    node.exists -> FindResult.Found(node)
                    else -> FindResult.NotFound
                }
            }
        } while (!handleUnseenScreen(session))
        // Reached only when the session names an unseen screen after a chunk that neither matched
        // nor hit the deadline.
        return FindResult.Unavailable
    }

    /** Cheap case-insensitive membership check, used by the client-side label filter. */
    private fun matchesText(node: AccessibilityNode, s: String): Boolean =
        node.text.contains(s, ignoreCase = true) ||
            node.contentDescription.contains(s, ignoreCase = true) ||
            node.testTag.contains(s, ignoreCase = true)

    /**
     * If the session names a screen the in-app SDK can't see, reports it on the
     * session and returns true so the caller treats the search as inconclusive.
     */
    private fun handleUnseenScreen(session: SearchSession?): Boolean {
        if (session != null) {
            val pkg = session.unseenPackage
            if (pkg != null) {
                // This reports again on every call while the package is set.
                session.reportUnseen(pkg, "in-app SDK can't see that screen")
                return true
            }
        }
        return false
    }

    /**
     * Whether [s] reads as a Compose/View class name rather than a
     * resource id. A class name carries a dot (a package path lives
     * before the final segment) and no `/` (which marks `pkg:id/name`).
     */
    fun looksLikeClassName(s: String): Boolean = '.' in s && '/' !in s

}
