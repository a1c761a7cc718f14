/*
 * Performs selector taps, long presses and holds, and follows a tap into a text field until focus
 * moves. tap runs inside TapRefinder, and each attempt resolves the element on a fresh lookup and
 * adds the offset. It delivers the tap through the SDK's element tap when the SDK can re-find the
 * selector, or through input tap otherwise, then waits for field focus. Any covering window,
 * whether found in the tree or reported by the SDK, goes through intercepted. intercepted may hand
 * it to the interceptor, records it in handled, and throws TapCovered so the refinder retries.
 * handled is reset at the start of each tap, and it turns a final failure into a message that
 * carries the interceptor's explanation.
 */
package app.input

import ge.devtool.app.androiddriver.internal.TapCovered
import ge.devtool.app.e2e.engine.E2eExecutionException
import kotlinx.serialization.json.JsonElement

/**
 * The tap engine behind the selector taps: resolves a selector to its element on the current
 * screen, taps its centre (through the in-app SDK's selector tap when there is one, else `input
 * tap`), and waits for a tapped text field to take focus.
 *
 * A target covered by a later window, or a tap the SDK reports intercepted, throws [TapCovered];
 * [TapRefinder] looks the element up again and retries. While the session's dialog guard is on,
 * the interception is first handed to [tapInterceptor].
 */
internal class TapExecutor(
    private val hierarchyFetcher: AppStateManager,
    private val view: AppLifecycleService,
    private val input: CommandRunner,
    private val driver: DeviceSource?,
    private val state: EventRecorder,
    private val delay: (Long) -> Unit,
    private val searchSession: SearchSession?,
    private val waitService: WaitService,
    private val flags: SessionFlags,
    private val tapInterceptor: TapInterceptor,
) {
    /**
     * The refinder shares the dialog guard and the dialog check with SessionFlags, so a setFlag
     * change applies to the next retry; the default timeout is read from the view on each call.
     */
    private val refinder = TapRefinder(
        recorder = state,
        defaultTimeout = { view.timeoutMillis },
        clock = System::currentTimeMillis,
        onWait = delay,
        dialogGuard = flags.dialogGuard,
        dialogOpen = flags.dialogOpen,
    )

    /** The interception [tapInterceptor] last dealt with during the current tap, if any. */
    @Volatile
    private var handled: Interception? = null

    fun refiner(): TapRefinder = refinder

    /**
     * Taps (or, with [longPress], holds) the element [selector] resolves to, plus [offset], and
     * returns the point tapped. [timeoutMs] bounds the lookup (the lookup's default when null);
     * [quick] is sent as the tap's quick flag.
     */
    fun tap(
        selector: Selector,
        timeoutMs: Long?,
        offset: TapOffset?,
        quick: Boolean,
        longPress: Boolean = false,
    ): Pair<Int, Int> {
        // Cleared per tap so an interception left over from an earlier tap never decorates this
        // tap's failure.
        handled = null
        try {
            // A retry reads the screen again, so the next lookup does not reuse the covered one.
            return refinder.tap(selector, timeoutMs, onRetry = { hierarchyFetcher.fetch() }) { refinedTimeoutMs ->
                val resolution = TapResolution(resolve(selector, refinedTimeoutMs), retargetOf(selector))
                // The offset moves the point, not the element; for example, centre (540, 1200)
                // with dx 10 and dy -20 taps (550, 1180).
                val x = resolution.target.bounds.centerX + (offset?.dx ?: 0)
                val y = resolution.target.bounds.centerY + (offset?.dy ?: 0)
                val point = if (longPress) {
                    // A long press holds for LONG_PRESS_MS through swipeExpecting; its
                    // interception throws like a tap's, and the computed point is returned, not
                    // one the SDK reports.
                    input.swipeExpecting(x, y, LONG_PRESS_MS, resolution.retarget)?.let { intercepted(it, selector) }
                    x to y
                } else {
                    deliver(x, y, resolution.retarget, quick, selector)
                }
                // Focus is awaited only after a delivered tap; a TapCovered thrown above skips it.
                awaitFieldFocus(resolution.target, offset)
                point
            }
        } catch (failure: E2eExecutionException) {
            // The interceptor already acted on the window, so the failure says why that didn't help.
            val interception = handled ?: throw failure
            throw E2eExecutionException("${failure.message}; ${tapInterceptor.failureMessage(interception)}", failure)
        }
    }

    /**
     * Finds the element [selector] resolves to, waiting up to [timeoutMs] (the lookup's default
     * when null), with what the tap needs to know about text fields and focus.
     */
    fun resolve(selector: Selector, timeoutMs: Long?): ResolvedTapTarget {
        val message = "Selector is not visible: ${flags.describeSelector(selector)}"
        // While an adb fallback runs, the failure message carries the package in front of the app
        // as a hint.
        val hint = searchSession?.activeFallback()?.let { "$it is in front of the app" }
        val locate = { tree: NodeTree -> locate(tree, selector) }
        // Null uses the view's default wait; a value bounds this one lookup, which is how each
        // refinder attempt passes on the time it has left.
        return if (timeoutMs == null) {
            view.find(locate, message, hint = hint)
        } else {
            view.findWithin(timeoutMs, locate, message, hint = hint)
        }
    }

    /** Taps ([absX], [absY]) plus [offset] for [selector] and returns the point tapped. */
    fun tapAt(absX: Int, absY: Int, offset: TapOffset?, quick: Boolean, selector: Selector): Pair<Int, Int> =
        deliver(absX + (offset?.dx ?: 0), absY + (offset?.dy ?: 0), retargetOf(selector), quick, selector)

    /**
     * After a tap on [target]: when it is a text field that had no focus, waits for it to take
     * focus and records a field that didn't in [EventRecorder.unfocusedTap], with a retap.
     */
    fun awaitFieldFocus(target: ResolvedTapTarget, offset: TapOffset?) {
        if (!target.waitForEditableFocus) return
        val x = target.bounds.centerX + (offset?.dx ?: 0)
        val y = target.bounds.centerY + (offset?.dy ?: 0)
        // The earlier focus is passed only when the tree could report focus; otherwise null stands
        // for unknown.
        val before = target.focusedBefore.takeIf { target.focusBeforeKnown }
        val move = PendingFocusMove(x, y, before, System.currentTimeMillis())
        // The pending move, holding the tap point and the tap time, is stored on the recorder
        // before the wait begins.
        state.pendingFocusMove = move
        // unfocusedTap is overwritten on every awaited tap: null when the wait returns nothing,
        // else its result with a retap that repeats a plain input tap at the same point.
        state.unfocusedTap = waitService.awaitFocusMove(move)?.copy(
            retap = { input.runCommand(arrayOf("tap", x.toString(), y.toString())) },
        )
    }

    /** Presses and holds the centre of [bounds] for [durationMs]. */
    fun pressAndHold(selector: Selector, bounds: Bounds, durationMs: Long) {
        // Unlike tap, this hold runs outside the refinder, so the TapCovered from an interception
        // goes straight to the caller.
        input.swipeExpecting(bounds.centerX, bounds.centerY, durationMs, retargetOf(selector))
            ?.let { intercepted(it, selector) }
    }

    /** The selector tap at ([x], [y]); an interception in the reply throws [TapCovered]. */
    private fun deliver(x: Int, y: Int, retarget: JsonElement?, quick: Boolean, selector: Selector): Pair<Int, Int> {
        // The tap's duration is recorded under tapMs whichever way it is delivered.
        val tapped = state.events.measureBlocking("tapMs") {
            // With a retarget the SDK finds the element again and taps it only if at least
            // HIT_MIN_PERCENT of it can be hit, returning its own point; otherwise the given point
            // is tapped and returned as is.
            if (retarget != null) {
                input.tapElement(x, y, retarget, HIT_MIN_PERCENT, SDK_TAP_TIMEOUT_MS, quick)
            } else {
                input.runCommand(arrayOf("tap", x.toString(), y.toString()), quick)
                SdkTap(point = x to y, interception = null)
            }
        }
        tapped.interception?.let { intercepted(it, selector) }
        return tapped.point
    }

    /**
     * The selector as the in-app SDK re-finds it at tap time; null without an SDK or when the
     * selector has nothing the SDK can search by, so the tap goes to the point.
     */
    private fun retargetOf(selector: Selector): JsonElement? =
        if (driver != null && NodeFinder.hasAnyCriteria(selector)) NodeFinder.toJson(selector) else null

    /** The tap target in [tree], or null while the selector has no match with bounds. */
    private fun locate(tree: NodeTree, selector: Selector): ResolvedTapTarget? {
        // A negative index counts as 0 and a missing one picks the first match; an index past the
        // last candidate gives null, just as no match does.
        val index = ViewFinder.findCandidates(tree, selector).getOrNull(selector.index?.coerceAtLeast(0) ?: 0)
            ?: return null
        val node = tree.nodeAt(index)
        val bounds = ViewFinder.boundsOf(node) ?: return null
        // A covered target throws from inside the lookup, before any focus details are computed,
        // so the refinder retries on a fresh tree.
        if (isCoveredByLater(tree, index)) intercepted(Interception(coverName(tree), cancelable = null), selector)
        val field = ViewGeometry.findBestMatch(tree, bounds)
        // waitForEditableFocus needs both conditions: the centre lies in a text field, and the
        // best-matching field is known and unfocused.
        val onTextField = ViewGeometry.containsPoint(tree, bounds.centerX, bounds.centerY)
        // Only the first focused field is copied into the before-state, and it is marked focused.
        val focused = ViewGeometry.focusedFields(tree).firstOrNull()
        return ResolvedTapTarget(
            node = node,
            bounds = bounds,
            waitForEditableFocus = onTextField && field?.focused == false,
            focusedBefore = focused?.let { f ->
                AccessibilityNode(
                    found = true,
                    left = f.bounds?.left,
                    top = f.bounds?.top,
                    right = f.bounds?.right,
                    bottom = f.bounds?.bottom,
                    resourceId = f.resourceId,
                    className = f.className,
                    focused = true,
                )
            },
            // A tree that marks no view focusable says nothing about focus.
            focusBeforeKnown = tree.nodes.any { it.focusable },
            onTextField = onTextField,
        )
    }

    /** The first text the topmost window shows (its subtree ends the pre-order list), else its package. */
    private fun coverName(tree: NodeTree): String {
        // The last root starts the topmost window; for example, with roots [0, 40] only nodes from
        // 40 on are searched for text.
        val top = tree.rootIndices.last()
        return tree.nodes.drop(top).firstOrNull { it.text.isNotBlank() }?.text ?: tree.nodeAt(top).packageName
    }

    /**
     * A window took, or would take, the touch. While the dialog guard is on, [tapInterceptor]
     * deals with it first; either way the tap is covered and [TapRefinder] retries it.
     */
    private fun intercepted(interception: Interception, selector: Selector): Nothing {
        // With the guard off the interception is neither announced nor handed over, and handled
        // stays unset, so the final failure carries no interceptor message.
        if (flags.dialogGuard.enabled) {
            flags.onLog(
                "tap on ${flags.describeSelector(selector)}: '${interception.interceptedBy}' took the touch" +
                    tapInterceptor.noticeSuffix,
            )
            // The interceptor's reply, when it has one, is logged as a notice.
            tapInterceptor.interceptTap(interception)?.let(flags.onLog)
            handled = interception
        }
        throw TapCovered(interception)
    }

    private companion object {
        /** The share of the element, in percent, that must be hit-testable for the SDK to tap it. */
        const val HIT_MIN_PERCENT = 50

        /** How long the SDK may wait for the element to be found and stable at tap time. */
        const val SDK_TAP_TIMEOUT_MS = 2_000

        /** The hold of a long press. */
        const val LONG_PRESS_MS = 1_000L
    }
}
