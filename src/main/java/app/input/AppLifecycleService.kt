package app.input

import ge.devtool.app.e2e.engine.E2eElementNotFoundError

/**
 * AppLifecycleService — the wait/poll ENGINE.
 *
 * It owns the bounded-backoff poll loop ([find]/[findWithin]/[findOrFail]),
 * the deadline extension by the runner's idle signal, the settle accessors
 * ([isReady]/[idleMillis]), and turning a poll miss into a diagnostic-rich error.
 */
class AppLifecycleService internal constructor(
  private val nodeSupplier: (refresh: Boolean, deadlineMs: Long) -> NodeTree,
  private val sleeper: (delayMs: Long) -> Unit,
  val timeoutMillis: Long,
  private val intervalMillis: Long,
  private val describer: (tree: NodeTree, hint: String?) -> String?,
  // Settle-gate accessors; null when there is no in-app task runner.
  private val resetTask: TaskRunner?,
) {

  /**
   * The task runner is read once here; a runner created later is not seen by isReady or
   * idleMillis.
   */
  constructor(
    appStateLookup: AppStateManager,
    session: EventRecorder,
    sleeper: (delayMs: Long) -> Unit,
    timeoutMillis: Long,
    intervalMillis: Long,
  ) : this(
    // Live capture; `deadlineMs` bounds the wait for a pending snapshot.
    nodeSupplier = { refresh, deadlineMs -> appStateLookup.fetch(deadlineMs = deadlineMs, useCache = !refresh) },
    sleeper = sleeper,
    timeoutMillis = timeoutMillis,
    intervalMillis = intervalMillis,
    // Live diagnostics: the lookup's own message plus the formatted snapshot.
    describer = { tree, followupHint ->
      listOfNotNull(
        appStateLookup.diagnosticMessage(),
        DiagnosticFormatter.buildDiagnostic(session, tree, followupHint, appStateLookup.isInAppEmpty()),
      ).joinToString("\n  ")
    },
    resetTask = session.resetTask,
  )

  /**
   * Whether in-app task-settle (readiness + idle) gating is in effect; false
   * without a [TaskRunner].
   */
  val isReady: Boolean get() = resetTask?.ready ?: false

  /**
   * The runner's self-reported idle signal in ms, or 0 without a [TaskRunner].
   * A change of it during a poll extends that poll's deadline.
   */
  val idleMillis: Long get() = resetTask?.idleMillis() ?: 0L

  /** The element-wait budget each internal re-find gets: the user timeout, but
   *  never below 10 s. */
  val effectiveTimeoutMillis: Long get() = maxOf(timeoutMillis, STALE_REFIND_MIN_MS)

  /**
   * Poll until [select] yields a value, or throw [E2eElementNotFoundError]
   * with a diagnostic-rich message.
   * @param selector A string description for the error message (e.g. "button main").
   * @param refreshFirst Refetch the hierarchy before the first poll.
   * @param hint Optional explanation of WHY this selector is being looked for,
   *   appended to the "element not found" error.
   */
  fun <T> find(
    select: (NodeTree) -> T?,
    selector: String,
    refreshFirst: Boolean = false,
    hint: String? = null,
  ): T {
    val outcome = pollForResult(
      timeoutMs = timeoutMillis,
      fetch = nodeSupplier,
      refreshFirst = refreshFirst,
      select = select,
    )
    // A null from select means a miss, so select cannot report a found null value.
    return outcome.value ?: throw E2eElementNotFoundError(
      appendDiagnostics(selector, outcome.tree, hint),
      outcome.elapsedMs,
    )
  }

  /**
   * Poll with [fetch] until [select] yields a value. On a miss the error lists
   * up to 20 distinct non-blank texts of the last hierarchy, or its node count
   * when it held none.
   */
  fun <T> findOrFail(
    fetch: (refresh: Boolean, deadlineMs: Long) -> NodeTree = nodeSupplier,
    select: (NodeTree) -> T?,
    selector: String,
    refreshFirst: Boolean = false,
  ): T {
    val outcome = pollForResult(
      timeoutMs = timeoutMillis,
      fetch = fetch,
      refreshFirst = refreshFirst,
      select = select,
    )
    val match = outcome.value
    if (match != null) {
      return match
    }

    // Diagnostics only: up to 20 distinct non-blank texts, in hierarchy order.
    val all = outcome.tree.nodes
    val texts = all.map { it.text }.filter { it.isNotBlank() }.distinct().take(20)
    val section = if (texts.isEmpty()) {
      "\n  [diag] Hierarchy contains NO text nodes (nodes: ${outcome.tree.nodeCount})"
    } else {
      "\n  [diag] Found texts: ${texts.joinToString(", ") { "\"$it\"" }}"
    }

    throw E2eElementNotFoundError(
      appendDiagnostics("$selector$section", outcome.tree, null),
      outcome.elapsedMs,
    )
  }

  /**
   * Poll the hierarchy until [select] matches or [timeoutMs] elapses.
   * @param refreshFirst Refetch the hierarchy before the first poll.
   * @param fetch The hierarchy fetch.
   * @return a FindResult containing the matched value (or null), the observed
   *   [NodeTree] (on a miss the latest non-empty one), and the elapsed ms.
   */
  private fun <T> pollForResult(
    timeoutMs: Long,
    fetch: (refresh: Boolean, deadlineMs: Long) -> NodeTree,
    refreshFirst: Boolean,
    select: (NodeTree) -> T?,
  ): FindResult<T> {
    val pollStart = System.currentTimeMillis()
    // The wait budget EXTENDS by any change of the runner's idle signal
    // recorded during a poll.
    var absoluteDeadline = pollStart + timeoutMs
    // Attempts derive from the base budget.
    val maxAttempts = (timeoutMs / intervalMillis).toInt().coerceAtLeast(1) + 1

    var lastTree: NodeTree = HierarchyParser.emptyHierarchy
    var seenSlack = idleMillis

    var attempt = 0
    // Attempts derive from the base budget: a 5000 ms timeout with a 500 ms interval allows 11
    // fetches, and a timeout below the interval still allows 2.
    while (attempt < maxAttempts) {
      // Only the first fetch may refresh, and only when refreshFirst is set. Each fetch gets the
      // deadline current at that moment.
      val tree = fetch(refreshFirst && attempt == 0, absoluteDeadline)
      // Extend the deadline by any busy slack the runner reported during this
      // poll — see above.
      val nowSlack = idleMillis
      // The deadline moves by the signal's difference, so it can also shrink. A jump from 0 to
      // 2000 adds 2000 ms, and a later drop to 500 takes 1500 ms back.
      if (nowSlack != seenSlack) {
        absoluteDeadline += nowSlack - seenSlack
        seenSlack = nowSlack
        // A changed signal restarts the attempt budget; the deadline still bounds the wait.
        attempt = 0
      }

      val result = select(tree)
      if (result != null) {
        return FindResult(result, tree, System.currentTimeMillis() - pollStart)
      }

      // Keep the latest non-empty hierarchy for the final diagnostic, then
      // sleep before re-polling.
      if (HierarchyParser.isNonEmpty(tree) || !HierarchyParser.isNonEmpty(lastTree)) {
        // An empty fetch never replaces an earlier non-empty tree, so the diagnostic shows the
        // last real hierarchy.
        lastTree = tree
      }
      val remaining = absoluteDeadline - System.currentTimeMillis()
      if (remaining <= 0) break
      // The sleep is capped at the remaining time, so the last wait ends at the deadline rather
      // than past it.
      val sleepFor = BackoffPolicy.nextDelay(attempt, intervalMillis).coerceAtMost(remaining)
      // A non-positive delay from the policy ends the poll instead of re-polling without a pause.
      if (sleepFor <= 0) break
      sleeper(sleepFor)
      attempt++
    }

    // On a miss the elapsed time counts from pollStart and includes every sleep.
    return FindResult(null, lastTree, System.currentTimeMillis() - pollStart)
  }

  // Find within an explicit timeout, without refreshing before the first poll.
  fun <T> findWithin(
    timeoutMs: Long,
    select: (NodeTree) -> T?,
    selector: String,
    fetch: (refresh: Boolean, deadlineMs: Long) -> NodeTree = nodeSupplier,
    hint: String? = null,
  ): T {
    val outcome = pollForResult(
      timeoutMs = timeoutMs,
      fetch = fetch,
      refreshFirst = false,
      select = select,
    )
    return outcome.value ?: throw E2eElementNotFoundError(
      appendDiagnostics(selector, outcome.tree, hint),
      outcome.elapsedMs,
    )
  }

  // Everything the error shows on a find/wait miss: the base text, an explicit
  // notice if the capture was itself size-truncated, then the describer's
  // snapshot when it is not empty.
  private fun appendDiagnostics(
    baseError: String,
    tree: NodeTree,
    followupHint: String?,
  ): String {
    // No notice unless the capture reports a truncated source.
    val truncationNote = tree.truncationReason?.let { truncatedNotice(it) }
    // A null or empty describer result is dropped rather than leaving a blank line.
    val parts = listOfNotNull(
      baseError,
      truncationNote,
      describer(tree, followupHint).takeIf { it?.isNotEmpty() == true },
    )
    // The separator matches the indentation of the [diag] lines added by findOrFail.
    return parts.joinToString("\n  ")
  }

  /**
   * A null value marks a miss; tree and elapsedMs are still filled for the error.
   */
  private class FindResult<T>(
    val value: T?,
    val tree: NodeTree,
    val elapsedMs: Long,
  )

  private companion object {
    /** Floor for the re-find's wait budget (see [effectiveTimeoutMillis]). */
    const val STALE_REFIND_MIN_MS = 10_000L
  }
}
