package app.input

import app.input.WebViewStates.PageState

/**
 * Builds the current screen's node tree from an in-app source (driver) or from adb uiautomator and
 * dumpsys commands, keeps the newest tree in the session as a short-lived cache, and tracks the
 * flags that diagnosticMessage reports.
 */
class AppStateManager internal constructor(
    private val adb: AdbExecutor,
    private val session: EventRecorder,
    private val driver: DeviceSource?,
    private val delay: (Long) -> Unit,
    private val searchSession: SearchSession?,
    private val inAppSdkSelected: Boolean,
    private val diagnostics: SdkDiagnostics?,
) {
    /**
     * Set when an empty tree is returned because auto fallback is off. Cleared by any non-empty
     * fetch result, so the diagnostic only lasts until a screen is read again.
     */
    @Volatile
    private var otherAppInFront = false

    /**
     * True only after pollSource got an answer that was blank. The cache-hit path, the SDK path
     * and any non-blank fetch result set it back to false.
     */
    @Volatile
    private var inAppEmpty = false

    /**
     * Counts consecutive in-app reads whose WebView was still LOADING. It drops to 0 on a
     * non-WebView tree or an IN_APP page, but not after a fallback.
     */
    @Volatile
    private var loadingReads = 0

    /**
     * With useCache, a fresh snapshot is returned without touching the device. Otherwise one
     * fetchOnce runs, and resetTask may run it again.
     */
    fun fetch(preferFast: Boolean = false, deadlineMs: Long? = null, useCache: Boolean = false): NodeTree {
        if (useCache) {
            cachedHierarchy()?.let {
                session.events.record("hierarchyCacheHits")
                session.servedFromCache = true
                inAppEmpty = false
                return it
            }
        }
        // Cleared before every device fetch so callers can tell a cached tree from a fresh one.
        session.servedFromCache = false
        // The retry is handed the time already spent so the deadline moves with it.
        return session.resetTask.retryIfReset(fetchOnce(preferFast, deadlineMs)) { offset ->
            fetchOnce(preferFast, deadlineMs?.plus(offset))
        }
    }

    private fun fetchOnce(preferFast: Boolean, deadlineMs: Long?): NodeTree {
        val metrics = session.events
        val startNanos = metrics.now()
        val result = try {
            fetchFromSources(preferFast, deadlineMs)
        } finally {
            // The timing is recorded in finally, so a fetch that throws is still measured.
            metrics.record("hierarchyDumpMs", startNanos)
        }
        // Any non-empty result clears the other-app flag. inAppEmpty also needs the tree to be
        // non-blank.
        if (HierarchyParser.isNonEmpty(result)) {
            otherAppInFront = false
        }
        if (HierarchyParser.isNonEmpty(result) && !result.isBlank()) {
            inAppEmpty = false
        }
        return result
    }

    private fun cachedHierarchy(): NodeTree? {
        if (session.fullDumpRequired) return null
        val snapshot = session.snapshot ?: return null
        // A clock step backwards gives a negative age, which the range below rejects. Example: an
        // age of 500 is reused, while 501 or -3 forces a device fetch.
        val ageMs = System.currentTimeMillis() - session.timestamp
        // Only a snapshot taken within the last half second is reused.
        return if (ageMs in 0L until 501L) snapshot else null
    }

    /**
     * A null deadline never expires, and reaching the deadline exactly counts as expired.
     */
    fun isExpired(deadlineMs: Long?) = deadlineMs != null && System.currentTimeMillis() >= deadlineMs

    /**
     * The result is clamped to 250..capMs. Example with cap 2500: 4000 ms left gives 2500, 100 ms
     * left gives 250, an already passed deadline gives 250, and no deadline gives 2500.
     */
    fun remainingMs(deadlineMs: Long?, capMs: Long = 2500L) = deadlineMs?.let { (it - System.currentTimeMillis()).coerceAtMost(capMs).coerceAtLeast(250L) } ?: capMs

    fun isInAppEmpty() = inAppEmpty

    /**
     * The other-app message wins when both conditions hold.
     */
    fun diagnosticMessage(): String? {
        return when {
            otherAppInFront -> "[diag] The in-app SDK sees none of the app's screens — another app may be in front (file chooser, permission dialog). Turn on Auto fallback in the driver settings to drive it through UIAutomator."
            loadingReads > 0 -> "[diag] A WebView's page had no node tree yet in the last $loadingReads in-app SDK reads (still loading)."
            else -> null
        }
    }

    /**
     * An active SDK fallback goes straight to the SDK path. Otherwise the driver is polled. Found
     * returns its tree. Empty may hand over to the SDK, stop with an empty tree, or try dumpsys
     * and then the adb chain. Unanswered returns an empty tree with no adb attempt. Without a
     * driver, only the adb chain runs.
     */
    private fun fetchFromSources(preferFast: Boolean, deadlineMs: Long?): NodeTree {
        if (inAppSdkSelected && searchSession?.activeFallback() != null) {
            inAppEmpty = false
            return fetchFromSdk(searchSession, deadlineMs)
        }
        if (driver != null) {
            val outcome = pollSource(driver, deadlineMs)
            // Recomputed on every poll, so a Found or Unanswered outcome clears it.
            inAppEmpty = outcome == Outcome.Empty
            if (outcome is Outcome.Found) {
                return outcome.result
            } else if (inAppEmpty) {
                if (searchSession != null) {
                    if (inAppSdkSelected && searchSession.prefersFallback()) {
                        return fetchFromSdk(searchSession, deadlineMs)
                    } else if (!searchSession.autoFallback()) {
                        // The other-app diagnostic is raised only with the in-app SDK selected,
                        // though the tree is empty either way.
                        otherAppInFront = inAppSdkSelected
                        return HierarchyParser.emptyHierarchy
                    }
                }
                // dumpsys activity top is tried first. If it yields nothing, control falls through
                // to the full adb chain below.
                if (!isExpired(deadlineMs)) {
                    dumpTopActivity(deadlineMs)?.let {
                        return it
                    }
                }
            } else {
                // Reached only for Outcome.Unanswered.
                return HierarchyParser.emptyHierarchy
            }
        }
        return fetchWithFallbacks(preferFast, deadlineMs)
    }

    /**
     * Makes up to three attempts, 350 ms apart, while the tree is non-empty, the deadline holds
     * and a WebView in it is empty. A retry replaces the tree only when it is non-empty, so an
     * empty retry never discards an earlier result.
     */
    private fun fetchWithFallbacks(preferFast: Boolean, deadlineMs: Long?): NodeTree {
        var tree = fetchFirstAvailable(preferFast, deadlineMs)
        repeat(2) {
            if (!needsRetry(tree, deadlineMs)) {
                return tree
            }
            delay(350L)
            fetchFirstAvailable(preferFast, deadlineMs).let {
                if (HierarchyParser.isNonEmpty(it)) {
                    tree = it
                }
            }
        }
        return tree
    }

    /**
     * Uses only exec-out, with an 8000 ms cap. A null first capture becomes emptyHierarchy, which
     * needsRetry rejects, so it returns at once. Any later parsed capture replaces the tree.
     */
    private fun fetchWithRetries(deadlineMs: Long?): NodeTree {
        var tree = captureExecOut(deadlineMs, 8000L) ?: HierarchyParser.emptyHierarchy
        repeat(2) {
            if (!needsRetry(tree, deadlineMs)) {
                return tree
            }
            delay(350L)
            captureExecOut(deadlineMs, 8000L)?.let {
                tree  = it
            }
        }
        return tree
    }

    private fun needsRetry(tree: NodeTree, deadlineMs: Long?): Boolean {
        // An empty tree never triggers a retry.
        return HierarchyParser.isNonEmpty(tree) && !isExpired(deadlineMs) && WebViewStates.hasEmptyWebView(tree)
    }

    /**
     * The strategies run in order and the first non-null tree wins. The deadline is checked before
     * each strategy, and an expired deadline yields emptyHierarchy.
     */
    private fun fetchFirstAvailable(preferFast: Boolean, deadlineMs: Long?): NodeTree {
        val strategies = buildStrategies(preferFast)
        repeat(1) { attempt ->
            for (strategy in strategies) {
                if (isExpired(deadlineMs)) {
                    return HierarchyParser.emptyHierarchy
                }
                strategy(deadlineMs)?.let {
                    return it
                }
            }
            if (attempt < 0) {
                delay(500L)
            }
        }
        return HierarchyParser.emptyHierarchy
    }

    /**
     * With preferFast the order is: top activity, compressed file, file, exec-out, /dev/fd/1,
     * compressed file. Without it the order is: exec-out, /dev/fd/1, file, compressed file.
     */
    private fun buildStrategies(preferFast: Boolean) = mutableListOf<(Long?) -> NodeTree?>().apply {
        if (preferFast) {
            add(this@AppStateManager::dumpTopActivity)
            add(this@AppStateManager::dumpCompressedToFile)
            add(this@AppStateManager::dumpToFile)
        }
        // Wrapped in a lambda, so the default 2500 ms cap applies.
        add { captureExecOut(it) }
        add(this@AppStateManager::captureDevFd)
        if (!preferFast) {
            add(this@AppStateManager::dumpToFile)
        }
        add(this@AppStateManager::dumpCompressedToFile)
    }

    /**
     * If no foreground package is known, it returns an empty tree without starting a fallback.
     * lastDumpToken is cleared so the next driver dump carries no token. Without auto fallback,
     * the other-app flag is raised instead of running adb.
     */
    private fun fetchFromSdk(searchSession: SearchSession, deadlineMs: Long?): NodeTree {
        val target = searchSession.foregroundPackage() ?: return HierarchyParser.emptyHierarchy
        searchSession.startFallback(target, "in-app SDK sees no screen")
        session.lastDumpToken = null
        fetchFromSourceSnapshot()?.let {
            return it
        }
        diagnostics?.noteUnreadable(SdkDiagnostics.UnreadableSource.OTHER_APP_WINDOWS, searchSession.autoFallback())
        if (!searchSession.autoFallback()) {
            otherAppInFront = true
            return HierarchyParser.emptyHierarchy
        }
        return fetchWithFallbacks(preferFast = false, deadlineMs)
    }

    /**
     * Returns null when there is no driver, when it gives no reply or a blank one, or when it
     * throws a RuntimeException, which is reported. Other exceptions propagate.
     */
    private fun fetchFromSourceSnapshot(): NodeTree? {
        val rpc = driver ?: return null
        val dumped = try {
            rpc.windowDump() ?: return null
        } catch (error: RuntimeException) {
            ErrorLog.report(error)
            diagnostics?.noteReadFailure(error)
            return null
        }
        return if (!dumped.isBlank()) {
            storeResult(dumped)
        } else {
            null
        }
    }

    /**
     * Makes up to two dump requests, 500 ms apart, each sent with the last token. A non-blank tree
     * clears any fallback and returns Found. A blank but parsed tree marks an answer, which
     * becomes Empty. An expired deadline before an attempt returns Unanswered even if an answer
     * was already seen.
     */
    private fun pollSource(rpc: DeviceSource, deadlineMs: Long?): Outcome {
        var sawAnswer = false
        repeat(2) { attempt ->
            if (isExpired(deadlineMs)) {
                return Outcome.Unanswered
            }
            val dumped = runCatching { rpc.dump(session.lastDumpToken) }.onFailure { ErrorLog.report(it) }.getOrNull()
            val tree = dumped?.let { parseSourceResult(it) }
            if (tree != null && !tree.isBlank()) {
                searchSession?.clearFallback()
                return Outcome.Found(applyWebViewState(tree, deadlineMs))
            }
            if (tree != null) {
                sawAnswer = true
            }
            if (attempt < 1 && !isExpired(deadlineMs)) {
                delay(500L)
            }
        }
        return if (sawAnswer) Outcome.Empty else Outcome.Unanswered
    }

    private fun parseSourceResult(result: DumpResult): NodeTree? {
        // An unchanged reply is only usable against the snapshot with the same token. Otherwise
        // lastDumpToken is dropped so the next dump is sent without a token.
        if (result.unchanged) {
            val snapshot = session.snapshot?.takeIf { it.token == result.token }
            if (snapshot == null) {
                session.lastDumpToken = null
                return null
            }
            // Refreshing the timestamp restarts the cache age, so fetch(useCache = true) can reuse
            // this snapshot.
            session.timestamp = System.currentTimeMillis()
            session.fullDumpRequired = false
            return snapshot
        }
        val tree = result.tree ?: return null
        // The lookup runs before storeResult, and the restore runs after it. storeResult clears
        // the cache when the screen changes, so restoring earlier would be wiped out.
        val cached = session.nestedCache[result.token]
        // The next dump sends this token, so an unchanged screen can be answered with unchanged.
        session.lastDumpToken = result.token
        val stored = storeResult(tree)
        if (cached != null) {
            session.cache.clear()
            session.cache.putAll(cached)
        }
        return stored
    }

    /**
     * On a screen change, a non-empty cache is saved under the old snapshot's token and then
     * emptied. Every call replaces the snapshot, resets its age and clears fullDumpRequired.
     */
    private fun storeResult(tree: NodeTree): NodeTree {
        if (!tree.sameScreenAs(session.snapshot)) {
            val previousToken = session.snapshot?.token
            if (previousToken != null && session.cache.isNotEmpty()) {
                session.nestedCache[previousToken] = session.cache.toMap()
            }
            session.cache.clear()
        }
        session.snapshot = tree
        session.timestamp = System.currentTimeMillis()
        session.fullDumpRequired = false
        return tree
    }

    /**
     * Acts only on in-app SDK trees that contain a WebView. NOT_READ falls back at once. LOADING
     * is returned as it is until the 20th consecutive read. Example: 19 becomes 20, the check
     * fails, the diagnostic is noted and the fallback runs. Later LOADING reads keep falling back
     * because the counter is not reset.
     */
    private fun applyWebViewState(tree: NodeTree, deadlineMs: Long?): NodeTree {
        if (!inAppSdkSelected || !tree.containsClass("android.webkit.WebView")) {
            loadingReads = 0
            return tree
        }

        val canFallBack = searchSession == null || searchSession.autoFallback()
        when (WebViewStates.classify(tree)) {
            PageState.IN_APP -> {
                loadingReads = 0
                return tree
            }
            PageState.LOADING -> {
                loadingReads++
                if (loadingReads < 20) return tree
                diagnostics?.noteNoNodeTree(loadingReads, canFallBack)
            }
            PageState.NOT_READ -> {
                diagnostics?.noteUnreadable(SdkDiagnostics.UnreadableSource.WEB_PAGES, canFallBack)
            }
        }

        // When falling back is not allowed or time is up, the in-app tree is returned and only the
        // diagnostic remains.
        if (!canFallBack || isExpired(deadlineMs)) {
            return tree
        }
        val fallback = fetchWithRetries(deadlineMs)
        // The merged tree keeps the in-app token. If merging yields null, the in-app tree is
        // stored unchanged.
        val merged = WebViewStates.mergeWebViews(tree, fallback)?.withToken(tree.token) ?: tree
        val stored = storeResult(merged)
        session.lastDumpToken?.let { session.nestedCache.remove(it) }
        return stored
    }

    private fun captureExecOut(deadlineMs: Long?, capMs: Long = 2500L): NodeTree? {
        // Streams the dump through stdout instead of writing a device file. The cap defaults to
        // 2500 ms.
        val output = adb.runAdbOrEmpty(remainingMs(deadlineMs, capMs), "exec-out", "uiautomator", "dump", "/dev/tty")
        return HierarchyParser.parse(output)?.let { tree -> storeResult(tree) }
    }

    private fun captureDevFd(deadlineMs: Long?): NodeTree? {
        val output = adb.runOrEmpty(remainingMs(deadlineMs), "uiautomator", "dump", "/dev/fd/1")
        return HierarchyParser.parse(output)?.let { tree -> storeResult(tree) }
    }

    fun dumpTopActivity(deadlineMs: Long?): NodeTree? {
        val output = adb.runOrEmpty(remainingMs(deadlineMs), "dumpsys", "activity", "top")
        // Parses the line-based dumpsys output rather than the uiautomator XML.
        return HierarchyParser.parseLines(output)?.let { tree -> storeResult(tree) }
    }

    /**
     * Each of the five adb steps gets its own remainingMs, each at least 250 ms. The file is
     * removed both before the dump and after the read.
     */
    fun dumpToFile(deadlineMs: Long?): NodeTree? {
        val path = newDumpPath()
        adb.runOrEmpty(remainingMs(deadlineMs), "mkdir", "-p", "/data/local/tmp/devtool-hierarchies")
        adb.runOrEmpty(remainingMs(deadlineMs), "rm", "-f", path)
        adb.runOrEmpty(remainingMs(deadlineMs), "uiautomator", "dump", path)
        val text = adb.runOrEmpty(remainingMs(deadlineMs), "cat", path)
        adb.runOrEmpty(remainingMs(deadlineMs), "rm", "-f", path)
        return HierarchyParser.parse(text)?.let { tree -> storeResult(tree) }
    }

    /**
     * Same sequence as dumpToFile, with the --compressed flag.
     */
    fun dumpCompressedToFile(deadlineMs: Long?): NodeTree? {
        val path = newDumpPath()
        adb.runOrEmpty(remainingMs(deadlineMs), "mkdir", "-p", "/data/local/tmp/devtool-hierarchies")
        adb.runOrEmpty(remainingMs(deadlineMs), "rm", "-f", path)
        adb.runOrEmpty(remainingMs(deadlineMs), "uiautomator", "dump", "--compressed", path)
        val text = adb.runOrEmpty(remainingMs(deadlineMs), "cat", path)
        adb.runOrEmpty(remainingMs(deadlineMs), "rm", "-f", path)
        return HierarchyParser.parse(text)?.let { tree -> storeResult(tree) }
    }

    /**
     * nanoTime in the name keeps successive dumps from sharing a file.
     */
    private fun newDumpPath(): String = "/data/local/tmp/devtool-hierarchies/window_dump_${System.nanoTime()}.xml"

    /**
     * Found carries a non-blank tree. Empty means the source answered but the tree was blank.
     * Unanswered means there was no usable reply or the deadline passed.
     */
    private sealed interface Outcome {
        class Found(val result: NodeTree) : Outcome
        data object Empty : Outcome
        data object Unanswered : Outcome
    }

}
