package app.input

/**
 * Scrolls until an element is visible: steps the scroll (scroll engine or
 * swipe gesture), detects when the screen stops changing, and reports why the
 * element was not found.
 *
 * Composition of [AppStateManager] (fresh snapshot before each check),
 * [ViewFinder] (selector lookup and description), [ScrollPerformer] (scroll
 * engine), the settle wait and the change log ([ElementDescriber]).
 */
internal class ElementScroller(
  private val adb: AdbExecutor,
  private val nodeSource: AppStateManager,
  private val gestures: SwipeGestures,
  private val idleWaiter: IdleWaiter,
  private val recorder: EventRecorder,
  private val scrollStrategy: ScrollPerformer?,
  private val clock: () -> Long,
) {

  /**
   * What to find, where to swipe from, in which direction and how fast,
   * bundled so the scroll loop threads one request.
   */
  private class ScrollRequest(
    val targetSelector: Selector,
    val scrollOrigin: Selector?,
    val direction: ScrollDirection,
    val duration: String,
  )

  /**
   * MOVED means a scroll or swipe was performed, LANDED that the engine reached the target, and
   * AT_END that the engine could scroll no further.
   */
  private enum class StepResult { MOVED, LANDED, AT_END }

  /** What to do after the end of the list: found the target, keep re-checking, or the list stopped on its own. */
  private enum class ConvergenceResult { FOUND, STILL_CHANGING, CONFIRMED }

  /** Fires once the node tree has come back unchanged twice in a row. */
  private class StuckDetector {
    private var lastSnapshot: NodeTree? = null
    private var unchangedCount = 0
    fun recordSnapshot(node: NodeTree): Boolean {
      // Any change resets the count, so this fires only on the third identical snapshot in a row
      // (two matching comparisons).
      unchangedCount = if (node.sameAs(lastSnapshot)) unchangedCount + 1 else 0
      lastSnapshot = node
      return unchangedCount >= 2
    }
  }

  /**
   * One scroll step via the scroll engine, falling back to a swipe gesture; an
   * engine that reports UNSUPPORTED is dropped for the rest of the loop.
   */
  private inner class ScrollStep(private var currentStrategy: ScrollPerformer?) {
    /**
     * Reports what the step amounted to: moved, landed on the target, or at
     * the end of the scrollable area.
     */
    fun performStep(
      node: NodeTree,
      request: ScrollRequest,
      originPoint: Pair<Int, Int>?,
    ): StepResult {
      // An origin without a known position skips the engine; the fallback
      // swipe then reports the origin as not visible.
      val outcome = currentStrategy?.takeIf {
        !(request.scrollOrigin != null && originPoint == null)
      }?.performScroll(node, request.targetSelector, originPoint, request.direction)
      return when (outcome) {
        ScrollPerformer.ScrollOutcome.LANDED -> StepResult.LANDED
        ScrollPerformer.ScrollOutcome.SCROLLED -> StepResult.MOVED
        ScrollPerformer.ScrollOutcome.AT_END -> StepResult.AT_END
        null, ScrollPerformer.ScrollOutcome.SWIPE_THIS_STEP, ScrollPerformer.ScrollOutcome.UNSUPPORTED -> {
          // The engine is dropped only for this call, because each scrollToElement builds its own
          // ScrollStep.
          if (outcome == ScrollPerformer.ScrollOutcome.UNSUPPORTED) currentStrategy = null
          performScroll(node, request.scrollOrigin, originPoint, request.direction, request.duration)
          StepResult.MOVED
        }
      }
    }
  }

  /**
   * Scrolls until [selector] is visible, for at most [maxScrolls] steps
   * (default 20) and [timeoutMs] when given; fails with a reason when the
   * screen stops changing or the budget runs out.
   */
  fun scrollToElement(
    selector: Selector,
    origin: Selector?,
    direction: ScrollDirection?,
    maxScrolls: Int?,
    speed: String?,
    durationMs: Long?,
    timeoutMs: Long?,
  ) {
    // A zero or negative limit skips the loop, leaving only the final visibility check.
    val limit = maxScrolls ?: 20
    val deadline = timeoutMs?.let { clock() + it }

    // Speed hint → swipe duration; an explicit millisecond duration takes
    // precedence.
    val duration = resolveDuration(speed, durationMs)

    val dir = direction ?: ScrollDirection.DOWN

    // Without an origin, a screen showing no scrollable area is fetched again
    // once after it settles.
    var rescanned = origin != null

    // Swipe origin, taken once from the origin selector's position.
    var originPoint: Pair<Int, Int>? = null
    val describer = ElementDescriber()
    val stuckDetector = StuckDetector()
    val step = ScrollStep(scrollStrategy)
    val request = ScrollRequest(selector, origin, dir, duration)

    for (c in 0 until limit) {
      // IMPORTANT: Always start with a fresh UI hierarchy before checking for the element
      var node = nodeSource.fetch(useCache = c == 0)

      if (isTargetVisible(node, selector)) return
      if (deadline != null && clock() >= deadline) {
        throw AssertionError("Element not found within ${timeoutMs}ms: ${ViewFinder.describe(selector)}${describer.describe(node)}")
      }

      if (!rescanned && ViewGeometry.largestRect(node) == null) {
        rescanned = true
        node = snapshot()
        if (isTargetVisible(node, selector)) return
      }

      // This check runs before the step, so an unchanging tree fails the call even when the engine
      // keeps reporting MOVED.
      if (stuckDetector.recordSnapshot(node)) failStuck(selector, c, describer, node)

      // If the origin is not found, originPoint stays null, and the step below fails with
      // "origin not visible".
      if (originPoint == null && origin != null) {
        val b = ViewFinder.findBounds(node, origin)
        originPoint = if (b != null) Pair(b.centerX, b.centerY) else null
      }

      val result = step.performStep(node, request, originPoint)
      // The change is logged against the tree from before the step.
      describer.record(node, recorder.lastInput)

      // The lambda captures c, so the failure reports how many scrolls had been done when it
      // fired.
      if (handleStep(result, selector, node) { failStuck(selector, c, describer, node) }) return
    }

    // The effect of the last step is checked once more before the budget failure.
    val last = nodeSource.fetch()
    if (!isTargetVisible(last, selector)) {
      throw AssertionError(
        "Element not found after $limit scrolls: ${ViewFinder.describe(selector)}${describer.describe(last)}",
      )
    }
  }

  /** Swipe duration: explicit millisecond duration wins, else a labelled hint. */
  private fun resolveDuration(speed: String?, durationMs: Long?): String =
    durationMs?.coerceIn(10L, 10_000L)?.toString()
      ?: when (speed?.lowercase()) {
        "slow" -> "800"
        "fast" -> "10"
        else -> "600"
      }

  /** Whether the target's center is on screen and, when a scrollable area exists, inside it. */
  private fun isTargetVisible(node: NodeTree, selector: Selector): Boolean {
    val target = findElement(node, selector) ?: return false
    val (screenW, screenH) = adb.getScreenSize()
    // The screen bounds are half-open, while the scrollable area below includes its edges.
    val onScreen = target.centerX in 0 until screenW && target.centerY in 0 until screenH
    val largest = ViewGeometry.largestRect(node) ?: return onScreen
    return onScreen && target.centerY in largest.top..largest.bottom && target.centerX in largest.left..largest.right
  }

  /**
   * Acts on a step result: returns true only when the target was found at the
   * end of the list; LANDED and MOVED keep looping (MOVED after the screen
   * settles), and AT_END re-checks whether the screen is still changing.
   * [onStuck] throws the confirmed-stuck failure, so the return type is Boolean.
   */
  private fun handleStep(
    result: StepResult,
    selector: Selector,
    node: NodeTree,
    onStuck: () -> Nothing,
  ): Boolean = when (result) {
    // There is no idle wait here; the next iteration fetches again and re-checks visibility.
    StepResult.LANDED -> false

    StepResult.MOVED -> {
      idleWaiter.waitForIdle()
      false
    }

    // Only FOUND ends the loop successfully; STILL_CHANGING uses up another scroll from the
    // budget.
    StepResult.AT_END -> when (checkConvergence(selector, node)) {
      ConvergenceResult.FOUND -> true
      ConvergenceResult.STILL_CHANGING -> false
      ConvergenceResult.CONFIRMED -> onStuck()
    }
  }

  /**
   * Resolves an AT_END step by re-checking for up to one second: FOUND once
   * the target is visible, STILL_CHANGING as soon as the tree differs from
   * [node], else CONFIRMED.
   */
  private fun checkConvergence(selector: Selector, node: NodeTree): ConvergenceResult {
    val deadline = clock() + 1_000L
    // The do-while takes at least one snapshot even if waiting for idle outlasts the deadline.
    do {
      val current = snapshot()
      if (isTargetVisible(current, selector)) return ConvergenceResult.FOUND
      // The comparison is against the tree from before the step, so any movement since then counts
      // as still changing.
      if (!current.sameAs(node)) return ConvergenceResult.STILL_CHANGING
    } while (clock() < deadline)
    return ConvergenceResult.CONFIRMED
  }

  /** A fresh snapshot, after the screen settles. */
  private fun snapshot(): NodeTree {
    idleWaiter.waitForIdle()
    return nodeSource.fetch()
  }

  /**
   * Performs the scroll: swipes from the fixed [originPoint] when the origin was
   * found; an origin that is given but not visible fails; with no origin,
   * swipes within the largest scrollable region.
   */
  private fun performScroll(
    node: NodeTree,
    origin: Selector?,
    originPoint: Pair<Int, Int>?,
    direction: ScrollDirection,
    duration: String,
  ) {
    if (originPoint != null) {
      val (screenW, screenH) = adb.getScreenSize()
      gestures.swipe(
        gestures.buildSwipe(originPoint.first, originPoint.second, screenW, screenH, direction.swipeDirection),
        duration,
      )
      return
    }
    if (origin != null) {
      // This is reached when an origin was given but its position was never found.
      throw AssertionError("Scroll origin selector is not visible: ${ViewFinder.describe(origin)}")
    }
    swipeInRegion(node, direction, duration)
  }

  /** Fails once the screen has stopped changing at the end of the list. */
  private fun failStuck(
    selector: Selector,
    scrolls: Int,
    describer: ElementDescriber,
    node: NodeTree,
  ): Nothing {
    throw AssertionError(
      "Element not found: the screen stopped changing after $scrolls scrolls " +
        "(end of the list): ${ViewFinder.describe(selector)}${describer.describe(node)}",
    )
  }

  /** Swipes within the largest scrollable region when there is no valid origin. Falls back to a whole-screen scroll if none. */
  private fun swipeInRegion(node: NodeTree, direction: ScrollDirection, duration: String) {
    val area = ViewGeometry.largestRect(node)
    if (area == null) {
      // The duration always comes from resolveDuration, so it is numeric and parses.
      gestures.swipeWithDuration(null, direction.swipeDirection, duration.toLongOrNull())
      return
    }
    val left = area.left
    // The swipe runs between the 20% and 80% points of the area. For example, left 100 and width
    // 500 give right 500 and farLeft 200. Vertical swipes stay on area.centerX and horizontal ones
    // on area.centerY.
    val right = left + (area.width * 80 / 100)
    val top = area.top
    val bottom = top + (area.height * 80 / 100)
    val farLeft = left + (area.width * 20 / 100)
    val farTop = top + (area.height * 20 / 100)
    val coords = when (direction) {
      ScrollDirection.DOWN -> SwipeCoordinates(area.centerX, bottom, area.centerX, farTop)
      ScrollDirection.UP -> SwipeCoordinates(area.centerX, farTop, area.centerX, bottom)
      ScrollDirection.RIGHT -> SwipeCoordinates(right, area.centerY, farLeft, area.centerY)
      ScrollDirection.LEFT -> SwipeCoordinates(farLeft, area.centerY, right, area.centerY)
    }
    gestures.swipe(coords, duration)
  }

  /**
   * The finger direction of a swipe that scrolls the content toward this direction: the content
   * follows the finger, so scrolling DOWN swipes UP, as [swipeInRegion] and [ScrollPerformer] do.
   */
  private val ScrollDirection.swipeDirection: ScrollDirection
    get() = when (this) {
      ScrollDirection.DOWN -> ScrollDirection.UP
      ScrollDirection.UP -> ScrollDirection.DOWN
      ScrollDirection.LEFT -> ScrollDirection.RIGHT
      ScrollDirection.RIGHT -> ScrollDirection.LEFT
    }
}
