/*
 * Implements the session's element assertions, reads and waits on top of a hierarchy fetcher and a
 * polling engine. All assertions share one path: check counts the assertion and polls
 * lifecycle.find with a select function until it returns non-null. On an AssertionError, failing
 * records evidence and then rethrows. Reads fetch the tree once and resolve a selector to a node
 * index with pick, while presses go to the SDK when it can reach the screen and to adb input
 * otherwise.
 */
package app.input

import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.buildJsonObject

/**
 * The session's checks, queries and waits on the view hierarchy. Each assertion polls through
 * [lifecycle] until it holds and otherwise fails with an
 * [ge.devtool.app.e2e.engine.E2eElementNotFoundError] naming the element; each query reads the
 * screen once through [appState]; the idle waits ask the in-app SDK when there is one, else
 * compare hierarchy reads.
 *
 * @param context the device shell: presses and taps without the SDK.
 * @param appState reads the hierarchy.
 * @param lifecycle the poll engine.
 * @param deviceSource the in-app SDK; null without one.
 * @param pollSleepMs the pause between polls.
 * @param timeoutMs the default wait.
 * @param idleTimeoutMs how long the screen must stay unchanged to count as idle.
 * @param searchSession the in-app SDK's fallback flow (null without the SDK): while another app
 *   is in front, presses go through adb.
 * @param metrics the session's metrics.
 * @param recorder keeps the evidence of a failed assertion; null without the SDK.
 */
internal class ElementService(
    private val context: AdbExecutor,
    private val appState: AppStateManager,
    private val lifecycle: AppLifecycleService,
    private val deviceSource: DeviceSource?,
    private val pollSleepMs: (Long) -> Unit,
    private val timeoutMs: Long,
    private val idleTimeoutMs: Long,
    private val searchSession: SearchSession?,
    private val metrics: Metrics,
    private val recorder: ScreenshotRecorder?,
) {
    fun assertVisible(selector: Selector) {
        check(selector, "is not visible") { findElement(it, selector) }
    }

    fun assertNotVisible(selector: Selector) {
        // The poll ends on Unit, which is returned only when no match is found. While the element
        // is present, the null answer keeps polling until the wait fails.
        check(selector, "is still visible") { tree -> Unit.takeIf { findElement(tree, selector) == null } }
    }

    fun assertExists(selector: Selector) {
        // Uses findNodeMatch rather than findElement, the same lookup that the node reads below
        // use.
        check(selector, "doesn't exist") { findNodeMatch(it, selector) }
    }

    /**
     * The checkNode assertions keep polling while the element is missing or fails the predicate,
     * so a slow update still passes within the wait.
     */
    fun assertEnabled(selector: Selector) = checkNode(selector, "is not enabled") { it.enabled }

    fun assertDisabled(selector: Selector) = checkNode(selector, "is not disabled") { !it.enabled }

    fun assertChecked(selector: Selector) = checkNode(selector, "is not checked") { it.checked }

    fun assertNotChecked(selector: Selector) = checkNode(selector, "is checked") { !it.checked }

    /**
     * Both sides pass through NodeTree.normalize, so the expected text is normalized the same way
     * as the text on screen.
     */
    fun assertText(selector: Selector, text: String) =
        checkNode(selector, "doesn't show “$text”") { NodeTree.normalize(it.text) == NodeTree.normalize(text) }

    fun assertTextVisible(text: String) = assertVisible(Selector(text = text))

    /** Waits until [text] is visible, for [timeoutMillis] or the default wait. */
    fun waitForText(text: String, timeoutMillis: Long?) {
        val selector = Selector(text = text)
        // Wrapped in failing so that a timeout also keeps evidence, although it isn't counted as
        // an assertion.
        failing { lifecycle.findWithin(timeoutMillis ?: timeoutMs, { findElement(it, selector) }, "Text “$text” didn't appear") }
    }

    /**
     * A single read with no polling: it is false as soon as the element isn't there.
     */
    fun isVisible(selector: Selector): Boolean = findElement(appState.fetch(), selector) != null

    /** Whether the element or a view inside it has focus. */
    fun hasFocusedElement(selector: Selector): Boolean {
        val tree = appState.fetch()
        val match = pick(tree, selector) ?: return false
        // True when a focused node is the match itself or lies inside it. A focused node elsewhere
        // doesn't count.
        return tree.nodes.indices.any { i -> tree.nodeAt(i).focused && (i == match || tree.isAncestor(i, match)) }
    }

    /** The element's text, else its content description. */
    fun elementText(selector: Selector): String = node(selector).let { it.text.ifBlank { it.contentDescription } }

    /** The element's state as text: `true`/`false` for a checkable view, else its text. */
    fun elementValue(selector: Selector): String = node(selector).let { if (it.checkable) it.checked.toString() else it.text }

    /**
     * Counts every candidate, ignoring Selector.index, and returns zero when none match.
     */
    fun countMatches(selector: Selector): Int = ViewFinder.findCandidates(appState.fetch(), selector).size

    /** Every element the selector matches ([Selector.index] not applied). */
    fun findAll(selector: Selector): List<ElementCandidate> {
        val tree = appState.fetch()
        // Each candidate gets null for a blank id or text. It is marked as inside a WebView when
        // any WebView node is its ancestor.
        return ViewFinder.findCandidates(tree, selector).map { i ->
            val node = tree.nodeAt(i)
            val b = node.bounds
            ElementCandidate(
                node.idName.ifBlank { null }, node.text.ifBlank { null }, listOf(b.left, b.top, b.right, b.bottom),
                node.focusable, node.clickable,
                tree.nodes.indices.any { a -> tree.nodeAt(a).className == "android.webkit.WebView" && tree.isAncestor(i, a) },
            )
        }
    }

    /** Taps the [index]-th child of the element (a list or a menu). */
    fun selectItem(selector: Selector, index: Int) {
        // Polls until the element exists and has a child at index. A negative or too-large index
        // never matches, so the wait ends in failure.
        val item = lifecycle.find(
            { tree -> pick(tree, selector)?.let { tree.childIndices(it).getOrNull(index) }?.let { tree.nodeAt(it).bounds } },
            "Item $index of ${ViewFinder.describe(selector)} is not there",
            refreshFirst = true,
        )
        // Taps the child's center; for example, bounds 0,100,200,150 give (100,125).
        press(item.centerX, item.centerY, null)
    }

    /** Presses and holds the element for [durationMillis] (1 s by default). */
    fun longPressAt(selector: Selector, durationMillis: Long?) {
        // Polls until the element is visible, then holds at its center. Without durationMillis the
        // hold lasts LONG_PRESS_MS.
        val bounds = visibleBounds(selector)
        press(bounds.centerX, bounds.centerY, durationMillis ?: LONG_PRESS_MS)
    }

    /** Pinches the element closed; only the in-app SDK has two fingers, so without it this does nothing. */
    fun pinchOrNothing(selector: Selector, durationMillis: Long?) {
        // Without the SDK this returns before looking up the element, so a missing element doesn't
        // fail either.
        val source = deviceSource ?: return
        val bounds = visibleBounds(selector)
        // The pinch spans 40% to 10% of the shorter side: a 300x200 element gives from 80 to 20.
        val span = minOf(bounds.width, bounds.height)
        source.call("pinch", buildJsonObject {
            put("x", JsonPrimitive(bounds.centerX))
            put("y", JsonPrimitive(bounds.centerY))
            put("from", JsonPrimitive(span * 40 / 100))
            put("to", JsonPrimitive(span * 10 / 100))
            put("durationMs", JsonPrimitive(durationMillis ?: PINCH_MS))
        })
    }

    /** Waits until the app is idle: the SDK's own wait, else the screen unchanged between polls. */
    fun waitForIdle(durationMillis: Long?) {
        val timeout = durationMillis ?: timeoutMs
        // Falls back to comparing reads when there is no SDK or when its wait returns false. The
        // fallback gets the full timeout again.
        if (deviceSource == null || !deviceSource.waitIdle(idleTimeoutMs, timeout)) pollIdle(null, timeout)
    }

    /** Reads the screen every [intervalMillis] until two reads in a row are the same. */
    fun pollIdle(intervalMillis: Long?) = pollIdle(intervalMillis, timeoutMs)

    fun waitMillis(millis: Long) {
        pollSleepMs(millis)
    }

    private fun pollIdle(intervalMillis: Long?, timeout: Long) {
        val deadline = System.currentTimeMillis() + timeout
        var last = appState.fetch()
        while (System.currentTimeMillis() < deadline) {
            // Without intervalMillis the pause between reads is idleTimeoutMs, and the first pair
            // of equal reads returns.
            pollSleepMs(intervalMillis ?: idleTimeoutMs)
            val now = appState.fetch()
            if (now.sameAs(last)) return
            last = now
        }
        // A timeout is only counted in metrics; the wait returns without failing.
        metrics.record("idleTimeouts")
    }

    /**
     * Asserts visibility by polling, so callers fail with an element-not-found error before they
     * act.
     */
    private fun visibleBounds(selector: Selector): Bounds =
        check(selector, "is not visible") { findElement(it, selector) }

    private fun node(selector: Selector): ViewNode = check(selector, "doesn't exist") { findNodeMatch(it, selector) }

    /**
     * Selector.index picks among the candidates; a negative index is clamped to 0 and a missing
     * one means the first. The result is null when there are fewer candidates.
     */
    private fun pick(tree: NodeTree, selector: Selector): Int? =
        ViewFinder.findCandidates(tree, selector).getOrNull(selector.index?.coerceAtLeast(0) ?: 0)

    /** A press at ([x], [y]), held for [holdMs] when given: the SDK when it can reach the screen, else `adb shell input`. */
    private fun press(x: Int, y: Int, holdMs: Long?) {
        // The SDK is skipped while searchSession reports another app in front. Without a
        // searchSession, the SDK is used whenever it is present.
        val source = deviceSource?.takeIf { searchSession?.blockingForeground() == null }
        when {
            source != null && holdMs == null -> source.tap(x, y, quick = false)
            // A hold is a swipe that starts and ends at the same point and lasts holdMs. holdMs is
            // non-null here because the previous branch took the null case.
            source != null -> source.swipe(x, y, x, y, holdMs!!.toInt())
            // Without the SDK, plain taps and holds go through adb shell input tap and swipe.
            holdMs == null -> context.run("input", "tap", "$x", "$y")
            else -> context.run("input", "swipe", "$x", "$y", "$x", "$y", "$holdMs")
        }
    }

    private fun checkNode(selector: Selector, failure: String, holds: (ViewNode) -> Boolean) {
        check(selector, failure) { tree -> findNodeMatch(tree, selector)?.takeIf(holds) }
    }

    /** Polls until [select] finds a value; a miss fails with "[selector] [failure]". */
    private fun <T> check(selector: Selector, failure: String, select: (NodeTree) -> T?): T = failing {
        // Counted once per assertion call, before polling, whether the assertion passes or fails.
        metrics.record("assertions")
        // The failure message reads "Element <description> <failure>", with the description from
        // ViewFinder.describe.
        lifecycle.find(select, "Element ${ViewFinder.describe(selector)} $failure", refreshFirst = true)
    }

    /** Runs [block]; on a failure keeps its evidence first. */
    private fun <T> failing(block: () -> T): T = try {
        block()
    } catch (e: AssertionError) {
        // Only AssertionError is caught, and the evidence is recorded before the rethrow. Other
        // exceptions pass through without evidence.
        recorder?.record()
        throw e
    }

    private companion object {
        const val LONG_PRESS_MS = 1_000L
        const val PINCH_MS = 250L
    }
}
